/*
 * Measures how specific a combined shape-and-colour appearance model is by sampling synthetic
 * faces from it and scoring each against its closest training image. The constructor reads one
 * warp per training image, applies it to the image and to a clone of the average template, and
 * writes and keeps each warped template. makeRandom and makeComponent turn combined-model
 * parameters into a shape and a colour image, then warp the colour image into that shape.
 * calculateSpecificity repeats makeRandom, scores each sample with findMinError and
 * calculateError, and summarises the scores as a mean and standard deviation.
 */
package Braratia.mdl;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SpecificityCombinedTest implements SpecificityTest<FloatImage[]> {

	ArrayList<FloatImage[]> images;
	PCI pci = new PCI();
	Random rand = new Random();
	double totalVar;
	ArrayList<Template> templates;
	Template avTem;
	Template pcaAvTem;
	Template synthTem;
	PCA shapePca = new PCA();
	PCA combinedPca = new PCA();
	double scaleFactor;
	double[] combAverage;
	int width, height;
	static Rectangle cropRect;
	

	/**
	 * Warp i is paired with image i, so bimages needs at least warpNames.size() entries; the
	 * warped images are only collected in a local list.
	 */
	public SpecificityCombinedTest(ArrayList<BufferedImage> bimages, ArrayList<String> warpNames, Template average, MaskInterface mask) throws FileNotFoundException, IOException, ClassNotFoundException {
		templates = new ArrayList<Template>();
		ArrayList<BufferedImage> warpedImages = new ArrayList<BufferedImage>();
		for (int i = 0; i < warpNames.size(); i++) {
			MultiscaleWarp w = multiScaleEdgeMDLFile.readWarp(warpNames.get(i));
			BufferedImage bimg = w.warpImage(bimages.get(i));
			warpedImages.add(bimg);
			Template tem = average.clone();
			tem.warp(w);
			tem.write("recon-pts" + i + ".tem");
			templates.add(tem);
		}
	}

	/**
	 * Builds a sample where only component comp is non-zero, set to sd standard deviations; e.g.
	 * eigenvalue 4 and sd -1 give a parameter of -2.
	 */
	private FloatImage[] makeComponent(int comps, int comp, float sd) {
		double params[] = new double[comps];
		double var = combinedPca.getD(comp);
		params[comp] = Math.sqrt(var)*sd;
		
		// The reconstructed vector holds the shape parameters first, then the colour parameters.
		double[] combParam = combinedPca.reconstruct(params, combAverage);
		// first four shape parameters are the normalisation terms
		float[] shapeParams = new float[shapePca.getCount() + 4];
		float[] colourParams = new float[pci.getCount()];
		for (int k = 0; k < shapePca.getCount(); k++) {
			// Dividing by scaleFactor undoes the weighting that was applied to shape parameters
			// when they entered the combined model.
			shapeParams[k + 4] = (float)(combParam[k]/scaleFactor);
		}
		// Of the four leading normalisation slots, only index 1 is set, to 1; the other three stay
		// zero.
		shapeParams[1] = 1.0f;
		Template tem = pcaAvTem.clone();
		tem.reconstructPCAandNorm(shapePca, pcaAvTem, shapeParams, 2, null);
		double[][] R = new double[2][2];
		double[] T = new double[2];
		// R and T receive the fitted rotation and translation, which are not used afterwards.
		tem.rigidBodyFit(avTem, R, T);
		// Kept so calculateSpecificity can write the template of its first sample.
		synthTem = tem;
		for (int k = 0; k < pci.getCount(); k++) {
			colourParams[k] = (float) combParam[k + shapePca.getCount()];
		}
		FloatImage result[] = pci.reconstruct(colourParams);
		MultiscaleWarp warp = new MultiscaleWarp(width,height);
		// The warp maps the average shape onto the synthetic shape, and it is applied to each of
		// the three colour channels.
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
		float[] colourParams = new float[pci.getCount()];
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
		for (int k = 0; k < pci.getCount(); k++) {
			colourParams[k] = (float) combParam[k + shapePca.getCount()];
		}
		FloatImage result[] = pci.reconstruct(colourParams);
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
	public double findMinError(FloatImage[] testImg) {
		double min = calculateError(images.get(0), testImg);
		for (int i = 1; i < images.size(); i++) {
			double e = calculateError(images.get(i), testImg);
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
		// Limits the combined model to comps components before any sampling, so makeRandom reads
		// only those eigenvalues.
		combinedPca.setCount(comps);
		for (int i = 0; i < trials; i++) {
			System.out.println("trial = " + i);
			FloatImage[] randomImg = makeRandom(comps);
			// Only the first trial's sample is written, as synth<comps>.jpg and synth<comps>.tem.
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
	 * args[0] lists one image per line and args[1] is the average template; the mask is read from
	 * dat_with_ears.msk in the working directory.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException {
		ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
		ArrayList<String> warps = new ArrayList<String>();
		Scanner sc = new Scanner(new File(args[0]));
		int count = 0;
		// first token of each line, optionally quoted
		String regex = "\"([^\"]*)\"|(\\S+)";
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			// The pattern is compiled again for every line; find() takes the first quoted string
			// or whitespace-free run on that line.
			Matcher m = Pattern.compile(regex).matcher(line);
			if (m.find()) {
				String iname;
				if (m.group(1) != null) {
					iname = m.group(1);
				}
				else {
					iname = m.group(2);
				}
				try {
					// An IOException, or a null from ImageIO.read, is printed and rethrown.
					BufferedImage img = ImageIO.read(new File(iname));
					if (img == null) {
						throw new IOException("Cannot read image: " + iname);
					}
					images.add(img);
				} catch (IOException e) {
					e.printStackTrace();
					sc.close();
					throw e;
				}
				// A warp name is added for each matched line, so warp numbers follow matched
				// lines. Blank lines don't match and aren't counted.
				warps.add("warp" + count + ".warp");
				count++;
			}
			
		}
		sc.close();
		Template tem = new Template();
		tem.read(args[1]);
		Mask mask = new Mask();
		mask.read(new File("dat_with_ears.msk"));
		new SpecificityCombinedTest(images, warps, tem, mask);
	
	}

}
