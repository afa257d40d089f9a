/*
 * Builds a multilinear model of a data tensor and fits data vectors to it. The constructor runs
 * one pass per mode other than the data mode. Each pass averages planes, centres them on a shared
 * data average, eigen-decomposes the smaller covariance product and keeps components until a
 * variance fraction is reached. createEdgeMatrix then forms the Gram matrix of all kept
 * components, which getBestFitEdgeParams solves against for joint least-squares weights, and the
 * constructor fits a matrix mapping each sample's outer-product weight vector to its leftover
 * residual. Static helpers convert images and RGB float images to and from interleaved vectors and
 * read a list of image and template files; testLinear runs a shape and texture fitting and
 * matching experiment on them.
 */
package Braratia.tensor;

import Braratia.BigMat;
import Braratia.BigMatException;
import Braratia.FloatImage;
import Braratia.Gaussian;
import Braratia.ImageToJpeg;
import Braratia.LinearWarp;
import Braratia.Mask;
import Braratia.Template;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

public class Multilinear implements Serializable
{
	/**
	 * One basis per non-data mode, in mode order with dataDim skipped; get(j, k) is element k of
	 * component j, and getWidth() is how many components were kept.
	 */
	BigMat[] edgeU;
	/**
	 * Full eigenvalue arrays from the Jacobi step, not cut down to the kept component count.
	 */
	double[][] edgeW;
	/**
	 * Mean along the data mode; its length fixes the data vector length that every fitting and
	 * reconstruction method assumes.
	 */
	double[] average;
	/**
	 * Gram matrix of all kept components, handed with edgeMatV and edgeMatW to svdcmp and later to
	 * svbksb, so the three must stay a matched set.
	 */
	BigMat edgeMatU;
	BigMat edgeMatV;
	double[] edgeMatW;
	int totalParams;
	BigMat innerComps;
	int[] dims;

	/**
	 * maxvar is the fraction of absolute eigenvalue mass each mode must keep, e.g. 0.95; dataDim
	 * picks the mode whose entries form one data vector.
	 */
	public Multilinear(Tensor T, int dataDim, double maxvar) throws BigMatException
	{
		dims = new int[T.dims.length];
		for(int i = 0; i < dims.length; i++) dims[i] = T.dims[i];
		edgeU = new BigMat[dims.length-1];
		edgeW = new double[dims.length-1][];
		// do M-mode svd
		int edgeIndex = 0;
		for(int i = 0; i < dims.length; i++)
		{
			if(i != dataDim)
			{
				// compute plane average
				BigMat avs = T.planeAverages(i,dataDim);
				// Only the first non-data mode sets average, and later modes centre on it; e.g. a
				// row of plane averages 1, 2, 6 gives average[k] = 3.
				if((i == 0) || ((dataDim == 0) && (i == 1)))
				{
					// compute data average along data mode
					average = new double[dims[dataDim]];
					for(int k = 0; k < average.length; k++)
					{
						for(int l = 0; l < avs.getWidth(); l++)
							average[k] += (avs.get(l,k))/avs.getWidth();
					}
				}
				// subtract data average from size modes 
				for(int k = 0; k < avs.getHeight(); k++)
				{
					for(int l = 0; l < avs.getWidth(); l++)
						avs.put(l, k, (avs.get(l, k)-average[k]));
				}
				// Decomposes whichever of the two products is smaller, so the eigen problem scales
				// with the lesser of plane count and data length.
				BigMat transpose = avs.transposeCopy();
				BigMat covar = null;
				if(avs.getWidth() > avs.getHeight())
				{
					// compute covariance
					covar = (avs.multiply(transpose));
				}
				else covar = (transpose.multiply(avs));
				// compute eigenvectors
				edgeU[edgeIndex] = new BigMat(covar.getWidth(),covar.getHeight());
				edgeW[edgeIndex] = new double[covar.getWidth()];
				int[] nrot = new int[1];
				nrot[0] = 0;
				// nrot is a one-element array so the call can pass back a count alongside its
				// outputs.
				covar.jacobi(edgeW[edgeIndex], edgeU[edgeIndex], nrot);
				edgeU[edgeIndex].sort(edgeW[edgeIndex]);
				// remove components to reduce dims
				double totalVar = 0;
				// Absolute values let a small negative eigenvalue from rounding still count by
				// size toward the total.
				for(int k = 0; k < edgeW[edgeIndex].length; k++)
				{
					totalVar += Math.abs(edgeW[edgeIndex][k]);
				}
				// Grows varCount until the kept fraction reaches maxvar or the width minus one;
				// e.g. eigenvalues 6, 3, 1 and maxvar 0.95 give 0.6 then 0.9, and the width cap of
				// 2 stops it at two components.
				int varCount = 1;
				for(double varExp = Math.abs(edgeW[edgeIndex][0]) / totalVar;
					(varExp < maxvar) &&
					(varCount < covar.getWidth()-1);
					varExp += Math.abs(edgeW[edgeIndex][varCount]) / totalVar, varCount++
					);
				System.out.println("varCount["+i+"] = "+varCount);
				// Keeps only the leading varCount eigenvectors in sorted order.
				edgeU[edgeIndex] = edgeU[edgeIndex].subMat(0,edgeU[edgeIndex].getWidth(),0,varCount);
				// transform ev components back into linear combination of averaged size modes
				if(avs.getWidth() <= avs.getHeight())
				{
					// The eigenvectors came from the smaller product, so multiplying by the
					// transpose maps them back to data-length vectors before turning them
					// component-first.
					edgeU[edgeIndex] = edgeU[edgeIndex].multiply(transpose);
					edgeU[edgeIndex] = edgeU[edgeIndex].transposeCopy();
				}
				// the data-length eigenvectors are rows: turn them to the component-first order
				else edgeU[edgeIndex] = edgeU[edgeIndex].transposeCopy();
				edgeIndex++;
			}
		}
		// Must follow the mode loop, since it reads average and every edgeU basis.
		createEdgeMatrix();
		// Each column of the unfolding is one sample; it is overwritten with that sample's
		// residual below.
		innerComps = T.unfold(dataDim);
		BigMat Amat = null;
		for(int i = 0; i < innerComps.getWidth(); i++)
		{
			double[] test = new double[innerComps.getHeight()];
			for(int k = 0; k < innerComps.getHeight(); k++)
			{
				test[k] = innerComps.get(i,k);
			}
			// Fits against the edge bases alone, so the residual is what the mode bases cannot
			// explain.
			double[][] params = getBestFitEdgeParams(test);
			double[] recon = reconstructEdgeParams(params);
			for(int k = 0; k < innerComps.getHeight(); k++)
			{
				// compute residual
				innerComps.put(i,k,test[k]-recon[k]);
			}
			// Builds the sample's weight vector with Tensor.getOuterProductAppend1, laid out the
			// same way reconstruct builds it.
			Tensor pten = Tensor.getOuterProductAppend1(params);
			double[] pvec = pten.vectoriseAppended();
			// Every sample has the same weight shape, so the first vector's length sizes Amat for
			// all columns.
			if(Amat == null) Amat = new BigMat(pvec.length,innerComps.getWidth());
			for(int k = 0; k < pvec.length; k++)
			{
				Amat.put(k,i,pvec[k]);
			}
		}
		BigMat V = new BigMat(Amat.getWidth(),Amat.getWidth());
		double[] w = new double[Amat.getWidth()];
		// Least-squares solve of Amat against the transposed residuals; reconstruct later
		// multiplies innerComps by a weight vector built the same way to add back this residual
		// part.
		Amat.svdcmpt(V,w);
		innerComps = innerComps.transposeCopy();
		innerComps = Amat.svbksbt(w, V, innerComps, 0.0001);
		innerComps = innerComps.transposeCopy();
	}
	
	public double[] getAverage()
	{
		return average;
	}
	
	private void createEdgeMatrix()
	{
		totalParams = 0;
		for(int j = 0; j < edgeU.length; j++)
			totalParams += edgeU[j].getWidth();
		edgeMatU = new BigMat(totalParams,totalParams);
		for(int i = 0; i < totalParams; i++)
		{
			double[] comp1 = getEdgeComp(i);
			// Symmetric, so only the upper triangle is computed and mirrored into the lower.
			edgeMatU.put(i,i,dotProduct(comp1,comp1));
			for(int j = i+1; j < totalParams; j++)
			{
				double[] comp2 = getEdgeComp(j);
				edgeMatU.put(i,j,dotProduct(comp1,comp2));
				edgeMatU.put(j,i,edgeMatU.get(i,j));
			}
		}
		edgeMatV = new BigMat(totalParams,totalParams);
		edgeMatW = new double[totalParams];
		edgeMatU.svdcmp(edgeMatV,edgeMatW);
	}
	
	/**
	 * Stops at the shorter array, so unequal lengths give the dot product of the common prefix.
	 */
	public static double dotProduct(double[] v1, double[] v2)
	{
		double res = 0;
		for(int i = 0; i < v1.length && i < v2.length; i++)
			res += v1[i]*v2[i];
		return res;
	}

	/**
	 * Maps a flat index across all modes to one component; e.g. widths 3 and 2 with index 4 give
	 * mode 1, column 1. Index must be below totalParams or edgeU is read out of range.
	 */
	public double[] getEdgeComp(int index)
	{
		int i = 0;
		while((i < edgeU.length) && ((index - edgeU[i].getWidth()) >= 0))
		{
			index -= edgeU[i].getWidth();
			i++;
		}
		double[] res = new double[average.length];
		for(int k = 0; k < average.length; k++)
		{
			res[k] = edgeU[i].get(index,k);
		}
		return res;
	}
	
	/**
	 * Result is average plus every weight times its component; params[i] may be shorter than
	 * edgeU[i]'s width but not longer.
	 */
	public double[] reconstructEdgeParams(double[][] params)
	{
		// zero components
		double[] res = new double[average.length];
		// add average
		System.arraycopy(average, 0, res, 0, average.length);
		// add linear combinations of edge comps
		for(int i = 0; i < params.length; i++)
		{
			for(int j = 0; j < params[i].length; j++)
			{
				for(int k = 0; k < average.length; k++)
				{
					res[k] += params[i][j]*edgeU[i].get(j,k);
				}
			}
		}
		return res;
	}
	
	public int getTotalParams()
	{
		return totalParams;
	}
	
	/**
	 * Solves the normal equations G p = C^T (test - average), where G is the component Gram
	 * matrix, so components from different modes are fitted jointly even when not orthogonal.
	 */
	public double[][] getBestFitEdgeParams(double[] test)
	{
		// compute difference from average
		double[] diff = new double[test.length];
		for(int i = 0; i < test.length; i++)
		{
			diff[i] = test[i] - average[i];
		}
		// compute dot products with components
		double[] dps = new double[totalParams];
		for(int i = 0; i < totalParams; i++)
		{
			double[] comp = getEdgeComp(i);
			dps[i] = dotProduct(comp,diff);
		}
		double[] ps = new double[totalParams];
		edgeMatU.svbksb(edgeMatW,edgeMatV,dps,ps, 0.0001);
		double[][] res = new double[edgeU.length][];
		// Splits the flat solution by mode widths, the same layout convertParams uses.
		for(int i = 0, j = 0; j < edgeU.length; j++)
		{
			res[j] = new double[edgeU[j].getWidth()];
			for(int k = 0; k < edgeU[j].getWidth(); k++, i++)
			{
				res[j][k] = ps[i];
			}
		}
		return res;
	}
	
	public double[][] getALSParams(double[] test)
	{
		// compute difference from average
		double[] diff = new double[test.length];
		for(int i = 0; i < test.length; i++)
		{
			diff[i] = test[i] - average[i];
		}
		// compute dot products with components
		double[] dps = new double[totalParams];
		for(int i = 0; i < totalParams; i++)
		{
			double[] comp = getEdgeComp(i);
			dps[i] = dotProduct(comp,diff);
		}
		double[] ps = new double[totalParams];
		edgeMatU.svbksb(edgeMatW,edgeMatV,dps,ps, 0.0001);
		double[][] res = new double[edgeU.length][];
		for(int i = 0, j = 0; j < edgeU.length; j++)
		{
			res[j] = new double[edgeU[j].getWidth()];
			for(int k = 0; k < edgeU[j].getWidth(); k++, i++)
			{
				res[j][k] = ps[i];
			}
		}
		/* alternating least squares
		 * run until convergence
		 */
		boolean converged = false;
		while(!converged)
		{
			converged = true;
			for(int j = 0; j < edgeU.length; j++)
			{
			}
		}
		return res;
	}
	
	/**
	 * Edge reconstruction plus the residual term learnt in the constructor; params must have the
	 * shape getBestFitEdgeParams returns.
	 */
	public double[] reconstruct(double[][] params) throws BigMatException
	{
		double[] res = reconstructEdgeParams(params);
		Tensor pten = Tensor.getOuterProductAppend1(params);
		double[] pvec = pten.vectoriseAppended();
		double[] add = innerComps.multiply(pvec);
		for(int i = 0; i < res.length; i++)
			res[i] += add[i];
		return res;
	}
	
	/**
	 * Flattens per-mode weights in mode order, the inverse of convertParams.
	 */
	public double[] reconvertParams(double[][] params)
	{
		int compCount = 0;
		for(int i = 0; i < edgeU.length; i++)
			compCount += edgeU[i].getWidth();
		double[] weights = new double[compCount];
		for(int i = 0, k = 0; i < edgeU.length; i++)
		{
			for(int j = 0; j < edgeU[i].getWidth(); j++, k++)
				weights[k] = params[i][j];
		}
		return weights;
	}
	
	/**
	 * e.g. widths 2 and 3 turn [a, b, c, d, e] into [[a, b], [c, d, e]]; params needs at least
	 * totalParams entries.
	 */
	public double[][] convertParams(double[] params)
	{
		double[][] res =  new double[edgeU.length][];
		for(int i = 0, j = 0; j < edgeU.length; j++)
		{
			res[j] = new double[edgeU[j].getWidth()];
			for(int k = 0; k < edgeU[j].getWidth(); k++, i++)
				res[j][k] = params[i];
		}
		return res;
	}
	
	/**
	 * Mode 0 of the tensor is the template vector length and the other modes are the given dims,
	 * so each template fills one contiguous run of the data array.
	 */
	public static Multilinear getTemplateMultilinear(
			int[] dims,		// template dims 
			Vector<Template> templates,		// templates
			double maxvar) throws BigMatException
	{
		// calculate new dims
		int newDims[] = new int[dims.length + 1];
		for(int i = 0; i < dims.length; i++) newDims[i+1] = dims[i];
		double[] temVec = templates.get(0).vectorise(false);
		newDims[0] = temVec.length;
		// fill tensor data vector
		double[] data = new double[templates.size()*temVec.length];
		// Every template must vectorise to the first one's length or the copy runs out of range.
		for(int i = 0; i < templates.size(); i++)
		{
			temVec = templates.get(i).vectorise(false);
			for(int j = 0; j < temVec.length; j++)
				data[(i*temVec.length)+j] = temVec[j];
		}
		// create tensor
		Tensor T = new Tensor(newDims,data);
		Multilinear ml = new Multilinear(T,0,maxvar);
		return ml;
	}

	public static double[] vectoriseImage(Image img)
	{
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		int[] pix = new int[width*height];
		// Scansize width stores pixels row by row, top to bottom.
		PixelGrabber pg = new PixelGrabber(img,0,0,width,height,pix,0,width);
		try {
			pg.grabPixels();
		}
		catch (InterruptedException e) {
			System.out.println(e);
			// An interrupted grab returns null, which callers here do not check.
			return null;
		}
		double[] rgb = new double[pix.length*3];
		for(int i = 0; i < pix.length; i++)
		{
			// Color(int) drops alpha, giving three values per pixel in R, G, B order.
			Color c = new Color(pix[i]);
			rgb[i*3] = c.getRed();
			rgb[(i*3)+1] = c.getGreen();
			rgb[(i*3)+2] = c.getBlue();
		}
		return rgb;
	}
	
	/**
	 * Converts vectorised RGB image data into an awt image
	 * @param rgb rgb data interleaved in same order that it is vectorised in vectoriseImage
	 * @param width output image width
	 * @param height output image height
	 * @return the image
	 */
	public static Image unvectoriseImage(double[] rgb, int width, int height)
	{
		int[] pix = new int[width*height];
		for(int i = 0; i < pix.length; i++)
		{
			// Casting truncates before clamping; e.g. 300.7 becomes 255 and -3.2 becomes 0.
			int r = (int)rgb[i*3];
			int g = (int)rgb[(i*3)+1];
			int b = (int)rgb[(i*3)+2];
			r = (r < 0) ? 0 : ((r > 255) ? 255 : r);
			g = (g < 0) ? 0 : ((g > 255) ? 255 : g);
			b = (b < 0) ? 0 : ((b > 255) ? 255 : b);
			Color c = new Color(r,g,b);
			pix[i] = c.getRGB();
		}
		// Pixels from Color(r, g, b) are fully opaque, so the default RGB colour model shows them
		// as is.
		Toolkit tk = Toolkit.getDefaultToolkit();
		Image img = tk.createImage(
			new MemoryImageSource(width,height,ColorModel.getRGBdefault(),
			pix,0,width));
		return img;
	}

	/**
	 * Creates float images from interleaved RGB data in a vector
	 * @param rgb data vector
	 * @param width float image width
	 * @param height float image height
	 * @return array of three float images
	 */
	public static FloatImage[] unvectoriseColourFloatImage(double[] rgb, int width, int height)
	{
		// Returns null unless the vector holds exactly three values per pixel.
		if(width*height*3 != rgb.length) return null;
		FloatImage r = new FloatImage(width,height);
		FloatImage g = new FloatImage(width,height);
		FloatImage b = new FloatImage(width,height);
		// i walks pixels row by row, matching the order vectoriseImage writes.
		for(int i = 0, y=0; y < height; y++)
		{
			for(int x = 0; x < width; x++, i++)
			{
				r.set(x,y,(float)rgb[i*3]);
				g.set(x,y,(float)rgb[(i*3)+1]);
				b.set(x,y,(float)rgb[(i*3)+2]);
			}
		}
		FloatImage[] res = {r,g,b};
		return res;
	}
	
	/**
	 * Converts float image to a vector of RGB data interleaved in the
	 * same order that it is vectorised in vectoriseImage.
	 * @param rgb array of three float images
	 * @return data vector if sizes match or null if they dont
	 */
	public static double[] vectoriseColourFloatImage(FloatImage[] rgb)
	{
		// Needs at least three images; widths are compared as 0 to 1 and 1 to 2, heights as 0 to 1
		// and 0 to 2.
		if((rgb[0].getWidth() == rgb[1].getWidth()) &&
				(rgb[1].getWidth() == rgb[2].getWidth()) &&
				(rgb[0].getHeight() == rgb[1].getHeight()) &&
				(rgb[0].getHeight() == rgb[2].getHeight()))
		{
			double[] vec = new double[3*rgb[0].getWidth()*rgb[0].getHeight()];
			for(int i = 0, y = 0; y < rgb[0].getHeight(); y++)
			{
				for(int x = 0; x < rgb[0].getWidth(); x++, i++)
				{
					vec[i*3] = rgb[0].get(x,y);
					vec[(i*3)+1] = rgb[1].get(x,y);
					vec[(i*3)+2] = rgb[2].get(x,y);
				}
			}
			return vec;
		}
		else return null;
	}
	
	/**
	 * Same layout as getTemplateMultilinear, so all images must have the first image's size.
	 */
	public static Multilinear getImageMultilinear(
			int[] dims,		// template dims 
			Vector<Image> images,		// images
			double maxvar) throws BigMatException
	{
		// calculate new dims
		int newDims[] = new int[dims.length + 1];
		for(int i = 0; i < dims.length; i++) newDims[i+1] = dims[i];
		double[] imgVec = vectoriseImage(images.get(0));
		newDims[0] = imgVec.length;
		// fill tensor data vector
		double[] data = new double[images.size()*imgVec.length];
		for(int i = 0; i < images.size(); i++)
		{
			imgVec = vectoriseImage(images.get(i));
			for(int j = 0; j < imgVec.length; j++)
				data[(i*imgVec.length)+j] = imgVec[j];
		}
		// create tensor
		Tensor T = new Tensor(newDims,data);
		Multilinear ml = new Multilinear(T,0,maxvar);
		return ml;
	}
	
	/**
	 * List format is a dimension count, that many sizes, then one image path and one template path
	 * per grid cell, product-of-sizes pairs in all.
	 */
	public static int[] readImagesAndTemplates(String listFile,
			Vector<Template> templates,
			Vector<Image> images,
			Vector<String> temNames,
			Vector<String> imgNames)
	{
		StreamTokenizer st = null;
		int[] dims = null;
		FileReader fr = null;
		try {
			fr = new FileReader(listFile);
			st = new StreamTokenizer(fr);
			// '_', '#' and '@' become word characters so they can sit inside names; '/' is treated
			// as whitespace.
			st.parseNumbers();
			st.slashSlashComments(true);
			st.slashStarComments(true);
			st.ordinaryChar('_');
			st.ordinaryChar('#');
			st.wordChars('_','_');
			st.wordChars('#','#');
			st.wordChars('@','@');
			st.whitespaceChars('/','/');
			st.nextToken();
			dims = new int[(int)st.nval];
			// read image file names
			int totalFiles = 1;
			for(int i = 0; i < dims.length; i++)
			{
				st.nextToken();
				dims[i] = (int)st.nval;
				totalFiles *= dims[i];
			}
			// The four vectors are appended in step, so index i in each refers to the same grid
			// cell.
			for(int i = 0; i < totalFiles; i++)
			{
				Template tem = new Template();
				st.nextToken();
				ImageIcon ic = new ImageIcon(st.sval);
				Image img = ic.getImage();
				images.add(img);
				imgNames.add(new String(st.sval));
				st.nextToken();
				tem.read(st.sval);
				temNames.add(new String(st.sval));
				templates.add(tem);
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			if(fr != null) try { fr.close(); } catch (Exception ex) { System.out.println(ex); }
		}
		// Any exception is printed and reading stops, so dims may be null and the vectors partly
		// filled.
		return dims;
	}

	public static void main(String[] args) throws BigMatException
	{
		testLinear(args);
	}

	/**
	 * Arguments are the training list, output width, output height, mask file and a second test
	 * list; outputs go to template_params.csv and a recon folder.
	 */
	public static void testLinear(String[] args) throws BigMatException
	{
		Vector<Template> templates = new Vector<Template>();
		Vector<String> temnames = new Vector<String>();
		Vector<Image> images = new Vector<Image>();
		Vector<Image> masked_images = new Vector<Image>();
		Vector<String> imgnames = new Vector<String>();
		int[] dims = Multilinear.readImagesAndTemplates(args[0],
				templates, images, temnames, imgnames);
		Template[] tempArray = new Template[templates.size()];
		templates.toArray(tempArray);
		// create average template
		Template average = new Template();
		average.average(tempArray);		
		// create all apperence model
		int width = Integer.parseInt(args[1]);
		int height = Integer.parseInt(args[2]);
		Mask mask = new Mask();
		try {
			mask.read(new File(args[3]));
		} catch (Exception e) {
			System.out.println(e);
			return;
		}
		// All templates are aligned to this resized average, so it sets the model's frame.
		average.autoSize(width,height);
		double[][] R = new double[2][2];
		double[] T = new double[2];
		double scale = 1;
		FloatImage rav = new FloatImage(width,height);
		FloatImage gav = new FloatImage(width,height);
		FloatImage bav = new FloatImage(width,height);
		FloatImage r = new FloatImage(width,height);
		FloatImage g = new FloatImage(width,height);
		FloatImage b = new FloatImage(width,height);
		for(int i = 0; i < tempArray.length; i++)
		{
			// rigid body align templates
			Template temp = new Template();
			temp.copy(tempArray[i]);
			// temp is aligned to the average and replaces the stored template, so the shape model
			// sees aligned shapes.
			scale = temp.rigidBodyFit(average,R,T);
			templates.set(i,temp);
			// morph images to template shape
			Image img = images.get(i);
			LinearWarp warp = new LinearWarp(width,height,
					img.getWidth(null),img.getHeight(null),true);
			// Warps to the average shape so textures from every sample line up pixel for pixel
			// before masking and averaging.
			warp.interpolate(tempArray[i],average, false,true);
			Image wimg = warp.warpImage(img,null);
			// mask the image
			Image mimg = average.maskImage(wimg,mask,Color.black,false);
			masked_images.add(mimg);
			// produce average image
			FloatImage.convertImage(wimg,r,g,b,null);
			rav.addToAverage(r,i);
			gav.addToAverage(g,i);
			bav.addToAverage(b,i);
			// morph images to rigid body aligned shape
			warp = new LinearWarp(width,height,
					img.getWidth(null),img.getHeight(null),true);
			// Second warp to the aligned shape, used only to replace the stored image.
			warp.interpolate(tempArray[i],temp,false,true);
			img = warp.warpImage(img,null);
			images.set(i, img);
		}
		// dims[2] groups identities, so dims needs at least three sizes.
		Multilinear ml = Multilinear.getTemplateMultilinear(dims,templates,0.95);
		Multilinear mli = Multilinear.getImageMultilinear(dims,masked_images,0.95);
		Vector[] IDparams = new Vector[dims[2]];
		// Each identity group holds dims[0]*dims[1] consecutive samples; e.g. dims 2, 3, 4 put
		// sample 13 in group 2, slot 1.
		for(int i = 0; i < dims[2]; i++) IDparams[i] = new Vector();
		FileWriter fw = null;
		try {
			fw = new FileWriter("template_params.csv");
			for(int i = 0; i < templates.size(); i++)
			{
				double[] vec = templates.get(i).vectorise(false);
				double[][] params = ml.getBestFitEdgeParams(vec);
				double[] recon = ml.reconstructEdgeParams(params);
				// Mode 2 weights are kept per identity group, in slot order, for the Gaussians
				// below.
				fw.write(temnames.get(i));
				for(int j = 0; j < params.length; j++)
				{
					fw.write(", param["+j+"]");
					for(int k = 0; k < params[j].length; k++)
					{
						fw.write(", "+params[j][k]);
					}
				}
				fw.write("\n");
				// add parameters to list for name ID calculation
				IDparams[i/(dims[0]*dims[1])].add(params[2]);
				// The stored template is replaced by its reconstruction, which the image loop
				// later warps to.
				templates.get(i).unvectorise(recon);
				templates.get(i).fixDatMouth();
				templates.get(i).autoSize(width,height);
				try {
					System.out.println("Writing recon\\"+temnames.get(i));
					templates.get(i).write(new PrintStream(
							"recon\\"+(String)temnames.get(i)));
				} catch (Exception e) {
					System.out.println(e);
				}					

			}
			for(int i = 0; i < images.size(); i++)
			{
				Image img = masked_images.get(i);
				double[] vec = vectoriseImage(img);
				double[][] params = mli.getBestFitEdgeParams(vec);
				double[] recon = mli.reconstructEdgeParams(params);
				fw.write(imgnames.get(i));
				for(int j = 0; j < params.length; j++)
				{
					fw.write(", param["+j+"]");
					for(int k = 0; k < params[j].length; k++)
					{
						fw.write(", "+params[j][k]);
					}
				}
				fw.write("\n");
				// add parameters to list for name ID calculation
				double[] shapeParam = (double[])IDparams[i/(dims[0]*dims[1])].get(i%(dims[0]*dims[1]));
				// Replaces the shape weights in this slot with shape weights followed by texture
				// weights, so the Gaussians see both.
				double[] allParams = new double[shapeParam.length + params[2].length];
				for(int j = 0; j < shapeParam.length; j++)
					allParams[j] = shapeParam[j];
				for(int j = 0; j < params[2].length; j++)
					allParams[j+shapeParam.length] = params[2][j];
				IDparams[i/(dims[0]*dims[1])].set(i%(dims[0]*dims[1]),allParams);
				// write reconstructed image
				Image rimg = unvectoriseImage(recon,img.getWidth(null),img.getHeight(null));
				// Warps the texture reconstruction from the average shape to the reconstructed
				// shape.
				LinearWarp warp = new LinearWarp(width,height,width,height,true);
				warp.interpolate(average,templates.get(i),false,true);
				rimg = warp.warpImage(rimg,null);				
				try {
					System.out.println("Writing recon\\"+(String)imgnames.get(i));
					DataOutputStream dis = new DataOutputStream(new FileOutputStream("recon\\"+(String)imgnames.get(i)));
					ImageToJpeg.writeJpeg(rimg,dis,rimg.getWidth(null),rimg.getHeight(null));
				} catch (Exception e) {
					System.out.println(e);
				}					

			}
			// calculate Gaussian for each person sized group of variations in params
			Gaussian[] gauss = new Gaussian[IDparams.length];
			// Each Gaussian's dimension comes from its group's first vector, so all slots must
			// have been filled by the image loop.
			for(int i = 0; i < gauss.length; i++)
			{
				gauss[i] = new Gaussian(((double[])(IDparams[i].get(0))).length);
				gauss[i].build(IDparams[i]);
			}
			Template tem = new Template();
			tem.copy(average);
			Image averageImage = FloatImage.convertToImage(rav, gav, bav);
			try {
				System.out.println("Writing recon\\average.jpg");
				DataOutputStream dis = new DataOutputStream(new FileOutputStream("recon\\average.jpg"));
				ImageToJpeg.writeJpeg(averageImage,dis,averageImage.getWidth(null),averageImage.getHeight(null));
			} catch (Exception e) {
				System.out.println(e);
			}
			// test with misaligned templates
			Template shifted = new Template();
			shifted.copy(average);
			templates = new Vector<Template>();
			temnames = new Vector<String>();
			images = new Vector<Image>();
			imgnames = new Vector<String>();
			Multilinear.readImagesAndTemplates(args[4],
					templates, images, temnames, imgnames);
			average.getPoint(0);
			average.getPoint(1);
			for(int i = 0; i < images.size(); i++)
			{
				Image subject = images.get(i);
				LinearWarp warp = new LinearWarp(width,height,
						subject.getWidth(null),subject.getHeight(null),true);

				Template norm = new Template();
				norm.copy(templates.get(i));
				// norm is the aligned copy used for shape weights, while the original template
				// drives the texture warp.
				scale = norm.rigidBodyFit(average,R,T);
				warp.interpolate(templates.get(i),average, false,true);
				subject = warp.warpImage(subject,null);

				// test shape
				double[] vec = norm.vectorise(false);
				double[][] sparams = ml.getBestFitEdgeParams(vec);
				double[] recon = ml.reconstructEdgeParams(sparams);
				fw.write(temnames.get(i));
				for(int j = 0; j < sparams.length; j++)
				{
					fw.write(", param["+j+"]");
					for(int k = 0; k < sparams[j].length; k++)
					{
						fw.write(", "+sparams[j][k]);
					}
				}
				fw.write("\n");
				templates.get(i).unvectorise(recon);
				templates.get(i).fixDatMouth();
				templates.get(i).autoSize(width,height);
				try {
					System.out.println("Writing recon\\"+temnames.get(i));
					templates.get(i).write(new PrintStream(
							"recon\\"+(String)temnames.get(i)));
				} catch (Exception e) {
					System.out.println(e);
				}					
				// test texture
				vec = vectoriseImage(subject);
				double[][] iparams = mli.getBestFitEdgeParams(vec);
				recon = mli.reconstructEdgeParams(iparams);
				fw.write(imgnames.get(i));
				for(int j = 0; j < iparams.length; j++)
				{
					fw.write(", param["+j+"]");
					for(int k = 0; k < iparams[j].length; k++)
					{
						fw.write(", "+iparams[j][k]);
					}
				}
				fw.write("\n");
				// concatanate params to get likelihood
				double[] allParams = new double[sparams[2].length + iparams[2].length];
				for(int j = 0; j < sparams[2].length; j++) allParams[j] = sparams[2][j];
				for(int j = 0; j < iparams[2].length; j++) allParams[j+sparams[2].length] = iparams[2][j];
				// calculate Maximum Likely Subject
				double maxP = gauss[0].squaredMeanDistance(allParams);
				int maxIndex = 0;
				for(int j = 0; j < gauss.length; j++)
				{
					double p = gauss[j].squaredMeanDistance(allParams);
					if(p < maxP)
					{
						maxP = p;
						maxIndex = j;
					}
				}		
				fw.write("max prob, "+maxIndex+", prob, "+maxP+"\n");
			
				// write reconstructed image
				Image rimg = unvectoriseImage(recon,width, height);
				warp = new LinearWarp(width,height,width,height,true);
				warp.interpolate(average,templates.get(i),false,true);
				rimg = warp.warpImage(rimg,null);
				images.set(i, rimg);
				try {
					System.out.println("Writing recon\\"+(String)imgnames.get(i));
					DataOutputStream dis = new DataOutputStream(new FileOutputStream("recon\\"+(String)imgnames.get(i)));
					ImageToJpeg.writeJpeg(rimg,dis,rimg.getWidth(null),rimg.getHeight(null));
				} catch (Exception e) {
					System.out.println(e);
				}					

			}
			// Runs only if nothing above threw; the finally block closes the writer in either
			// case.
			fw.flush();
			fw.close();
		} catch(Exception e)
		{
			System.out.println(e);
		} finally {
			if(fw != null) try { fw.close(); } catch (Exception ex) { System.out.println(ex); }
		}
	}

}
