/*
 * Learns a tree of w×w patch filters from images, then splits an image into multi-scale responses
 * and rebuilds it. At each level the residual (binomial blur minus image) is formed, the
 * covariance of its patches is eigen-decomposed, and the leading eigenvectors become filters.
 * Child 0 of a node trains on the reduced image, and child i+1 on the residual reduced with filter
 * i. apply mirrors this layout to produce a response tree, which reconstruct then walks back
 * through expand.
 */
package zalbefen;

import Braratia.BigMat;
import Braratia.FloatImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Implements a PCANet of single layer and arbitrary depth 
 * See Chan et al, PCANet: A Simple Deep Learning Baseline for Image Classification?
 */
public class PCANet {
	/**
	 * When children is not null it holds one more entry than filters: index 0 is the reduced-image
	 * branch and index i+1 the branch for filter i. In a response tree, filters holds images in
	 * the same order.
	 */
	public class FilterTree {
		public ArrayList<FloatImage> filters;
		public ArrayList<FilterTree> children;
		
		/**
		 * Recursively saves the FilterTree with the current base name.
		 */
		public void save(String baseName) {
			// Files are named baseName_i.fimg, and child j recurses with baseName_j as its prefix.
			for(int i=0; i<filters.size(); i++) {
				FloatImage filter = filters.get(i);
				filter.write(baseName + "_" + i + ".fimg");
			}
			if(children!=null) {
				int j=0;
				for(FilterTree tree: children) {
					tree.save(baseName + "_" + (j++));
				}
			}
		}
		
		/**
		 * Applies a single level of Fi(X) and recursively Fi(Ri(X)) to an input image
		 */
		public FilterTree apply(FloatImage fimg) {
			FilterTree responses = new FilterTree();
			float[] smoothVals = new float[]{0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f};
			
			responses.filters = new ArrayList<>();
			
			// smoothed becomes the same blur-minus-input residual used in training, while small
			// reduces the unfiltered input.
			FloatImage smoothed = fimg.copy();
			smoothed.convolve(smoothVals, 2, 1);
			smoothed.subtract(fimg);
			FloatImage small = new FloatImage();
			small.reduce(fimg, smoothVals, 2);
			responses.filters.add(small);
			
			if(children!=null) {
				FilterTree child = children.get(0).apply(small);
				responses.children = new ArrayList<>();
				responses.children.add(child);
			}
			
			for(int i=0; i<filters.size(); i++) {
				FloatImage response = new FloatImage();
				response.reduce(smoothed, filters.get(i), 2);
				responses.filters.add(response);
				if(children!=null) {
					FilterTree child = children.get(i+1).apply(response);
					responses.children.add(child);
				}
			}
			
			return responses;
		}
		
		/**
		 * A leaf uses its response images directly. An inner node ignores its own response images
		 * and uses each child's reconstruction instead, so the reduced image always comes first
		 * and the filter responses after.
		 */
		public FloatImage reconstruct(FilterTree responses) {

			// These are the analysis taps doubled, so they sum to 2 rather than 1.
			float[] smoothVals = new float[]{0.125f, 0.5f, 0.75f, 0.5f, 0.125f};
			
			ArrayList<FloatImage> reconChildren = new ArrayList<>();
			if(children!=null) {
				for(int i=0; i<children.size(); i++) {
					FloatImage childRecon = children.get(i).reconstruct(responses.children.get(i));
					reconChildren.add(childRecon);
				}
			}
			else {
				reconChildren.addAll(responses.filters);
			}
			
			FloatImage recon = new FloatImage();
			reconChildren.get(0).expand(recon, smoothVals, 2);
			
			// Each filter term is subtracted because the residual was formed as blur minus image.
			for(int i=0; i<filters.size(); i++) {
				FloatImage tmp = expand(reconChildren.get(i+1), filters.get(i), 
						filters.get(i).getWidth()/2, recon.getWidth(), recon.getHeight());
				recon.subtract(tmp);
			}

			return recon;
		}
	}
	
	
	/**
	 * The kernel is flipped, scaled by 1.5 and divided by the product of per-axis parity weights
	 * (3 at an even index, 2 at an odd one). For example, tap (0,0) is divided by 9 giving about
	 * 0.167, (1,1) by 4 giving 0.375, and (0,1) by 6 giving 0.25. Input pixel (x,y) goes to
	 * (2x,2y), and m is the kernel centre on both axes.
	 */
	public static FloatImage expand(FloatImage fimg, FloatImage filter, int m, int outW, int outH) {
		FloatImage tmp = new FloatImage(outW, outH);  

		// first generate the filter from kernel dimensions
		float[][] filt = new float[filter.getWidth()][filter.getHeight()];
		
		float evenWeight=3.0f, oddWeight=2.0f;
		float w=1.0f;
		for (int i=0;i<filter.getWidth();i++)
		{
			float weight;
			if(i%2==0) weight = evenWeight;
			else weight = oddWeight;
			for(int j=0;j<filter.getHeight();j++) {
				if(j%2==0) w = weight*evenWeight;
				else w = weight*oddWeight;
				// flip the filter and divide by the even/odd position weight
				filt[i][j] = 1.5f * filter.get(filter.getWidth()-1-i, filter.getHeight()-1-j)/w;
			}
		}
		
		// now generate the raw scaled up image 
		for (int y=0;y<fimg.getHeight();y++)
			for (int x=0;x<fimg.getWidth();x++)
				tmp.set(x*2, y*2, fimg.get(x,y));

		FloatImage result = new FloatImage(outW, outH);
		// convolve with the weighted, flipped filter
		tmp.convolve(result, filt, m, m, 1);
		return result;
	}
	
	/**
	 * For each pixel at least w/2 from every edge, adds the outer product of its w×w patch with
	 * itself, with patch pixel (x,y) at index x+y*w. mat must be w*w square, and the sums are raw,
	 * with no mean removal.
	 */
	public void addToCovarMat(FloatImage img, BigMat mat, int w) {
		double[] data = new double[mat.getWidth()];
		for(int i=w/2; i<img.getWidth()-w/2; i++) {
			for(int j=w/2; j<img.getHeight()-w/2; j++) {
				for(int x=0; x<w; x++) {
					for(int y=0; y<w; y++) {
						data[x+y*w] = img.get(i+x-w/2, j+y-w/2);
					}
				}
				for(int k=0; k<data.length; k++) {
					for(int l=0; l<data.length; l++) {
						mat.put(k, l, mat.get(k, l) + data[k]*data[l]);
					}
				}
			}
		}
	}
	
	/**
	 * Gets the eigenvector decomposition of the covariance matrix and returns 
	 * eigenvectors that contain 'varToExp' of variance, but no more than max elements
	 * @throws Exception if the Jacobi method fails to converge
	 */
	public ArrayList<FloatImage> calculateFilters(BigMat covar, int max, double varToExp, int w) throws Exception{
		double[] d = new double[covar.getWidth()];
		int[] nrot = new int[1];
		BigMat eigenVec = new BigMat(covar.getWidth(), covar.getHeight());
		ArrayList<FloatImage> filters = new ArrayList<FloatImage>();
		
		// Get eigenvectors of the covar matrix
		if(!covar.jacobi(d, eigenVec, nrot)) {
			throw new Exception("Jacobi method failed to converge in calculateFilters");
		}
		
		// make eigenVector columns correspond exactly with eigenvalues
		eigenVec.sort(d);
		
		// save the eigenvectors that contribute at least till varToExp amount of variance
		int count = 0;
		// Counts eigenvalues in the order sort leaves them until their share reaches varToExp. For
		// example, d = 6, 3, 1 with 0.99 reaches 0.6, then 0.9, then 1.0, so i = 3. A max of zero
		// or less means no cap.
		double varExp=0.0, totalVar=0.0;
		for(int i=0; i<d.length; i++)
			totalVar += d[i];
		
		int i=0;
		while(varExp<varToExp && i<d.length) {
			varExp += d[i++]/totalVar;
		}
		
		
		if(max<=0) count=i;
		else if(max<i) count=max;
		else count = i;
		
		// Row j+k*w of column i goes to pixel (j,k), matching the layout addToCovarMat used.
		for(i=0; i<count; i++) {
			FloatImage fimg = new FloatImage(w, w);
			for(int j=0; j<w; j++) {
				for(int k=0; k<w; k++) {
					fimg.set_nocheck(j, k, (float)(eigenVec.get(j+k*w, i)));
				}
			}
			filters.add(fimg);
		}
		return filters;
	}
	
	/**
	 * Accumulates the covariance over the residual of every image and keeps filters up to 99%
	 * explained variance.
	 */
	public ArrayList<FloatImage> calculateFilters(ArrayList<FloatImage> images, int w, int max) throws Exception{
		BigMat covar = new BigMat(w*w, w*w);
		float[] smoothVals = new float[]{0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f};
		
		for(FloatImage fimg : images) {
			FloatImage smoothed = fimg.copy();
			smoothed.convolve(smoothVals, 2, 1);
			smoothed.subtract(fimg);
			addToCovarMat(smoothed, covar, w);
		}
		
		ArrayList<FloatImage> filters = calculateFilters(covar, max, 0.99, w);
		
		return filters;
	}
	
	/**
	 * depth 0 gives a leaf. Each further level trains one child on the reduced images and one
	 * child per filter on the reduced filtered residuals.
	 */
	public FilterTree calculateFilters(ArrayList<FloatImage> images, int w, int depth, int max) throws Exception {
		
		ArrayList<FloatImage> toProcess = images;

		float[] smoothVals = new float[]{0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f};
		
		ArrayList<FloatImage> filters = calculateFilters(toProcess, w, max);
		ArrayList<FilterTree> children = null;
		
		if(depth > 0) {
			children = new ArrayList<>();
			
			// blur and recurse
			ArrayList<FloatImage> filtered = new ArrayList<>();
			for(FloatImage fimg: images) {
				FloatImage small = new FloatImage();
				small.reduce(fimg, smoothVals, 2);
				filtered.add(small);
			}
			
			FilterTree smallFT = calculateFilters(filtered, w, depth-1, max);
			children.add(smallFT);
			
			// do for all filters
			for(FloatImage filter : filters) {
				filtered = new ArrayList<>();
				for(FloatImage fimg: images) {
					FloatImage smoothed = fimg.copy();
					smoothed.convolve(smoothVals, 2, 1);
					smoothed.subtract(fimg);
					FloatImage small = new FloatImage();
					small.reduce(smoothed, filter, 2);
					filtered.add(small);
				}
				
				FilterTree filteredFT = calculateFilters(filtered, w, depth-1, max);
				children.add(filteredFT);
			}
		}
		
		FilterTree FT = new FilterTree();
		FT.children = children; FT.filters = filters;
		return FT;
	}
	
	public static void main(String[] args) throws IOException, Exception {
		ArrayList<FloatImage> images = new ArrayList<FloatImage>();
		for(int i=0; i<args.length; i++) {
			BufferedImage bimg = ImageIO.read(new File(args[i]));
			FloatImage fimg = new FloatImage();
			fimg.convertImage(bimg);
			images.add(fimg);
		}
		PCANet net = new PCANet();
		PCANet.FilterTree FT = net.calculateFilters(images, 5, 2, 25);
		FT.save("pcanet/testsave");
		PCANet.FilterTree result = FT.apply(images.get(0));
		result.save("pcanet/result0");
		FloatImage recon = FT.reconstruct(result);
		recon.write("pcanet/recon0.fimg");
		images.get(0).write("pcanet/original0.fimg");
	}
}
