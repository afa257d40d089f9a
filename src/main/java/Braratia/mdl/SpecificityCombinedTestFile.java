/*
 * Builds and tests the same combined shape-and-colour model, but keeps per-image float channels in
 * files so that not every image has to stay in memory. The constructor warps each image to the
 * average shape, writes its channels to warped<i>_<k>.fimg, and accumulates their average. It then
 * subtracts that average on disk, builds a shape PCA and a file-based colour model, and combines
 * weighted shape parameters with colour parameters into one PCA. It also writes component images
 * and rigidly aligned originals (rigid<i>.jpg). The rest of the class reads back fav,
 * colourVariance, cropRect and the rigid<i>.jpg files, so any method call must come after the
 * constructor, in the same working directory.
 */
package Braratia.mdl;

import Braratia.BigMat;
import Braratia.FloatImage;
import Braratia.Mask;
import Braratia.MultiscaleWarp;
import Braratia.PCA;
import Braratia.PCI;
import Braratia.Template;
import Braratia.mask.MaskInterface;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SpecificityCombinedTestFile implements SpecificityTest<FloatImage[]> {

	Random rand = new Random();
	ArrayList<Template> templates;
	Template avTem;
	Template pcaAvTem;
	Template synthTem;
	PCA shapePca = new PCA();
	PCA combinedPca = new PCA();
	double scaleFactor;
	double[] combAverage;
	/**
	 * Variances returned by PCI.buildWarpedFiles; their count is the number of colour parameters
	 * in every combined vector.
	 */
	double[] colourVariance;
	int width, height;
	static Rectangle cropRect;
	/**
	 * Average of the three warped colour channels, built up in the first pass of the constructor.
	 */
	FloatImage[] fav = new FloatImage[3];
	/**
	 * Kept so findMinError knows how many rigid<i>.jpg files to compare against.
	 */
	ArrayList<String> imageNames;
	
	

	public SpecificityCombinedTestFile(ArrayList<String> imageNames, ArrayList<String> warpNames, Template average, MaskInterface mask) throws FileNotFoundException, IOException, ClassNotFoundException {
		this.imageNames = imageNames;
		templates = new ArrayList<Template>();
		// The first image sets width and height for fav, the mask image and every warp built
		// later.
		BufferedImage bimg = ImageIO.read(new File(imageNames.get(0)));
		width = bimg.getWidth();
		height = bimg.getHeight();
		ArrayList<String> warpedImageNames = new ArrayList<String>();
		for (int k = 0; k < 3; k++) {
			fav[k] = new FloatImage(width, height);
		}
		// These three buffers are reused for every image, both when reading and when writing
		// channel files.
		FloatImage[] fimg =  new FloatImage[3];
		for (int k = 0; k < 3; k++) {
			fimg[k] = new FloatImage();
		}
		for (int i = 0; i < imageNames.size(); i++) {
			MultiscaleWarp w = multiScaleEdgeMDLFile.readWarp(warpNames.get(i));
			bimg = ImageIO.read(new File(imageNames.get(i)));
			bimg = w.warpImage(bimg);
			FloatImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
			for (int k = 0; k < 3; k++) {
				fimg[k].write("warped" + i + "_" + k + ".fimg");
				fav[k].addToAverage(fimg[k], i);
			}
			ImageIO.write(bimg, "jpeg", new File("warped" + i + ".jpg"));
			warpedImageNames.add("warped" + i + ".jpg");
			Template tem = average.clone();
			tem.warp(w);
			tem.write("recon" + i + ".tem");
			templates.add(tem);
		}
		// subtract the average from each warped image on disk
		for (int i = 0; i < imageNames.size(); i++) {
			for (int k = 0; k < 3; k++) {
				// Each file is read, has the average subtracted and is overwritten, so once this
				// loop ends the files hold mean-free channels.
				fimg[k].read("warped" + i + "_" + k + ".fimg");
				fimg[k].subtract(fav[k]);
				fimg[k].write("warped" + i + "_" + k + ".fimg");
			}
		}
		
		System.out.println("Building shape PCA");
		
		// Builds the shape PCA over the warped templates and returns the average shape it uses as
		// reference.
		pcaAvTem = shapePca.build(templates, 2, null);
		pcaAvTem.write("avTem.tem");
		
		avTem = average;
		// cropRect is static, so every instance shares the bounding box of the most recently
		// constructed average template.
		cropRect = avTem.getBoundingBox();
		System.out.println("Crop rect = " + cropRect.x + ", " + cropRect.y + ", " + cropRect.width + ", " + cropRect.height);
	  // The same mask image is passed to both buildWarpedFiles and analyseFile, so the colour
	  // model is built and applied over one region.
	  FloatImage maskImg = mask.getAsFloatImage(avTem, width, height, 0.0f, 1.0f);
		System.out.println("Building PCI");
		colourVariance = PCI.buildWarpedFiles(imageNames.size(), 1.0, fav, maskImg);
		System.out.println("PCI built");
		// A combined vector has the shape parameters first, then the colour parameters; there is
		// one column per image.
		int pcount = shapePca.getCount() + colourVariance.length;
		BigMat combinedParams = new BigMat(pcount, imageNames.size());
		// scaleFactor first sums the shape eigenvalues and then becomes sqrt(colour total / shape
		// total); e.g. totals of 4 and 100 give 5, and the shape variance scaled by 25 becomes
		// 100.
		scaleFactor = 0;
		double colTotalVar = 0;
		for (int i = 0; i < shapePca.getCount(); i++) {
			scaleFactor += shapePca.getD(i);		
		}
		for (int i = 0; i < colourVariance.length; i++) {
			colTotalVar += colourVariance[i];
		}
		System.out.println("Shape total variance = " + scaleFactor);
		System.out.println("Colour total variance = " + colTotalVar);
		// weight shape parameters so their total variance matches the colour variance
		scaleFactor = Math.sqrt(colTotalVar/scaleFactor);
		System.out.println("scaleFactor = " + scaleFactor);
		for (int i = 0; i < imageNames.size(); i++) {
			float[] sp = templates.get(i).getPCAandNormParameters(shapePca, pcaAvTem, 2, null);
			for (int k = 0; k < 3; k++) {
				fimg[k].read("warped" + i + "_" + k + ".fimg");
			}
			// These reads pick up the mean-subtracted channels written by the earlier loop.
			float[] cp = PCI.analyseFile(fimg, maskImg, colourVariance.length);
			// The first four entries of sp are the normalisation terms and are skipped; this
			// assumes sp.length - 4 equals shapePca.getCount().
			for (int k = 0; k < sp.length - 4; k++) {
				combinedParams.put(k, i, scaleFactor*sp[k + 4]);
			}
			for (int k = 0; k < cp.length; k++) {
				combinedParams.put(k + sp.length - 4, i, (double)cp[k]);
			}
		}
		combAverage = new double[pcount];
		// Also fills combAverage, which makeRandom and makeComponent add back when they
		// reconstruct.
		combinedPca.buildPCAandAverage(combinedParams, combAverage);
		System.out.println("Generating first 5 pca components");
		combinedPca.setCount(5);
		for (int i = 0; i < 5; i++) {
			// sd takes -1, then 1, and stops at 3, so each of the first five components gives two
			// images, named for example component0_-1.0.jpg and component0_1.0.jpg.
			for (float sd = -1; sd <= 2; sd +=2) {
				fimg = makeComponent(5, i, sd);
				BufferedImage bimg2 = FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2]);
				ImageIO.write(bimg2, "jpeg", new File("component" + i + "_" + sd + ".jpg"));
				
			}
		}
		
		
		System.out.println("Normalising images");
		
		float[][] mat = new float[2][3];
		double[][] R = new double[2][2];
		double[] T = new double[2];
		for (int i = 0; i < imageNames.size(); i++) {
			for (int k = 0; k < 3; k++) {
				fimg[k] = new FloatImage(width, height);
			}
			Template tem = avTem.clone();
			// The clone of avTem is fitted to template i, and the returned scale goes into the
			// normalisation matrix with R and T.
			double scale = tem.rigidBodyFit(templates.get(i), R, T);
			float[][] m = Template.calculateNormalisationMatrix(R, T, scale);
			// transpose into the 2x3 affine matrix used by transform
			for (int k = 0; k < 3; k++) {
				for (int l = 0; l < 2; l++) {
					mat[l][k] = m[k][l];
				}
			}
			bimg = ImageIO.read(new File(imageNames.get(i)));
			FloatImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
			for (int k = 0; k < 3; k++) {
				// Each channel of the original, unwarped image is transformed with the same 2x3
				// matrix and keeps its size.
				fimg[k] = fimg[k].transform(mat, fimg[k].getWidth(), fimg[k].getHeight());
			}
			BufferedImage bimg2 = FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2]);
			
			// findMinError reads these files back as the training set that samples are compared
			// with.
			ImageIO.write(bimg2, "jpeg", new File("rigid" + i + ".jpg"));
			
		}
		System.out.println("Normalising templates");
		for (int i = 0; i < templates.size(); i++) {
			// Aligns each stored template onto avTem in place.
			templates.get(i).rigidBodyFit(avTem, R, T);
		}
		System.out.println("Initilalisation finished");
	}

	/**
	 * Produces a sample with only component comp set to sd standard deviations; the colour image
	 * is rebuilt with reconstructFile, which takes fav and the colour parameters.
	 */
	private FloatImage[] makeComponent(int comps, int comp, float sd) {
		double params[] = new double[comps];
		double var = combinedPca.getD(comp);
		params[comp] = Math.sqrt(var)*sd;
		
		double[] combParam = combinedPca.reconstruct(params, combAverage);
		// first four shape parameters are the normalisation terms
		float[] shapeParams = new float[shapePca.getCount() + 4];
		float[] colourParams = new float[colourVariance.length];
		for (int k = 0; k < shapePca.getCount(); k++) {
			shapeParams[k + 4] = (float)(combParam[k]/scaleFactor);
		}
		shapeParams[1] = 1.0f;
		Template tem = pcaAvTem.clone();
		tem.reconstructPCAandNorm(shapePca, pcaAvTem, shapeParams, 2, null);
		double[][] R = new double[2][2];
		double[] T = new double[2];
		tem.rigidBodyFit(avTem, R, T);
		synthTem = tem;
		for (int k = 0; k < colourVariance.length; k++) {
			colourParams[k] = (float) combParam[k + shapePca.getCount()];
		}
		// Colour parameters start right after the shape parameters in combParam.
		FloatImage result[] = PCI.reconstructFile(colourParams, fav, colourVariance.length);
		MultiscaleWarp warp = new MultiscaleWarp(width,height);
		warp.interpolate(avTem, tem, true, true);
		for (int k=0; k < 3; k++) {
			result[k] = warp.warpFloatImage(result[k]);
		}
		
		return result;
	}
	
	

	@Override
	public FloatImage[] makeRandom(int comps) {
		double[] params = new double[comps];
		for (int k = 0; k < comps; k++) {
			double var = combinedPca.getD(k);
			params[k] = Math.sqrt(var)*rand.nextGaussian();
		}
		double[] combParam = combinedPca.reconstruct(params, combAverage);
		float[] shapeParams = new float[shapePca.getCount() + 4];
		float[] colourParams = new float[colourVariance.length];
		for (int k = 0; k < shapePca.getCount(); k++) {
			shapeParams[k + 4] = (float)(combParam[k]/scaleFactor);
		}
		shapeParams[1] = 1.0f;
		Template tem = pcaAvTem.clone();
		tem.reconstructPCAandNorm(shapePca, pcaAvTem, shapeParams, 2, null);
		double[][] R = new double[2][2];
		double[] T = new double[2];
		tem.rigidBodyFit(avTem, R, T);
		synthTem = tem;
		for (int k = 0; k < colourVariance.length; k++) {
			colourParams[k] = (float) combParam[k + shapePca.getCount()];
		}
		FloatImage result[] = PCI.reconstructFile(colourParams, fav, colourVariance.length);
		MultiscaleWarp warp = new MultiscaleWarp(width,height);
		warp.interpolate(avTem, tem, true, true);
		for (int k=0; k < 3; k++) {
			result[k] = warp.warpFloatImage(result[k]);
		}
		
		return result;
	}

	@Override
	public double calculateError(FloatImage[] img1, FloatImage[] img2) {
		double error = 0;
		for (int i = 0; i < 3; i++) {
			for (int y = cropRect.y; y < cropRect.y + cropRect.height; y++) {
				for (int x = cropRect.x; x < cropRect.x + cropRect.width; x++) {
					float a = img1[i].get_nocheck(x, y);
					float b = img2[i].get_nocheck(x, y);
					error += Math.abs(a -b);
				}
			}
		}
		return(error/(cropRect.width*cropRect.height));
	}

	@Override
	public double findMinError(FloatImage[] testImg) throws IOException {
		BufferedImage bimg = ImageIO.read(new File("rigid0.jpg"));
		FloatImage[] fimg =  new FloatImage[3];
		for (int k = 0; k < 3; k++) {
			fimg[k] = new FloatImage();
		}
		FloatImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
		double min = calculateError(fimg, testImg);
		for (int i = 1; i < imageNames.size(); i++) {
			bimg = ImageIO.read(new File("rigid" + i + ".jpg"));
			FloatImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
			double e = calculateError(fimg, testImg);
			if (e < min) {
				min = e;
			}
		}
		return min;
	}


	@Override
	public double[] calculateSpecificity(int comps, int trials) throws IOException {
		System.out.println("calculateSpecificity: comps =  " + comps + ", trials = " + trials);
		double meanErr = 0;
		double sdErr = 0;
		combinedPca.setCount(comps);
		for (int i = 0; i < trials; i++) {
			System.out.println("trial = " + i);
			FloatImage[] randomImg = makeRandom(comps);
			// Only the first trial's sample is saved, as synth<comps>.jpg and synth<comps>.tem.
			if (i == 0) {
				BufferedImage bimg = FloatImage.reconvertImage(randomImg[0], randomImg[1], randomImg[2]);
				ImageIO.write(bimg, "jpeg", new File("synth" + comps + ".jpg"));
				synthTem.write("synth" + comps + ".tem");
			}
			double error = findMinError(randomImg);
			meanErr += error;
			sdErr += error*error;
		}
		meanErr = meanErr/trials;
		sdErr = sdErr/trials;
		sdErr = sdErr - meanErr*meanErr;
		sdErr = Math.sqrt(sdErr);
		double[] res = {meanErr, sdErr};
		return res;
	}

	/**
	 * args[0] lists the images, args[1] is the average template and args[2] receives the CSV of
	 * results; warp<i>.warp files pair with the matched lines in order.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException {
		ArrayList<String> images = new ArrayList<String>();
		ArrayList<String> warps = new ArrayList<String>();
		Scanner sc = new Scanner(new File(args[0]));
		int count = 0;
		// first token of each line, optionally quoted
		String regex = "\"([^\"]*)\"|(\\S+)";
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			Matcher m = Pattern.compile(regex).matcher(line);
			if (m.find()) {
				String iname;
				if (m.group(1) != null) {
					iname = m.group(1);
				}
				else {
					iname = m.group(2);
				}
				images.add(iname);
				warps.add("warp" + count + ".warp");
				count++;
			}
			
		}
		sc.close();
		Template tem = new Template();
		tem.read(args[1]);
		Mask mask = new Mask();
		mask.read(new File("dat_with_ears.msk"));
		SpecificityCombinedTestFile loot = new SpecificityCombinedTestFile(images, warps, tem, mask);
		ArrayList<double[]> errors = new ArrayList<double[]>();
		// Tests 5 to 19 components, with 10 trials each, which gives 15 result rows.
		for (int i = 5; i < 20; i++) {
			double[] error = loot.calculateSpecificity(i, 10);
			errors.add(error);
		}
		FileWriter fw = new FileWriter(args[2]);
		PrintWriter pw = new PrintWriter(fw);
		pw.println("Trial, mean, sd");
		for (int i = 0; i < errors.size(); i++) {
			double[] e = errors.get(i);
			// The first column is the list position, so the number of components is that value
			// plus 5.
			pw.println(i + ", " + e[0] + ", " + e[1]);
		}
		pw.flush();
		pw.close();
	}

}
