package Braratia;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A colour appearance model: an average image and template, and principal components of the
 * images warped to that template, each component three unit-length channel images (over all
 * channels together, inside the mask where there is one).
 * <p>
 * The .pci file that ImagePCA writes is text, one entry a line: "Version 1", the average
 * template, averageR/G/B.fimg, the component count, then for each component its eigenvalue and
 * its three channel files; the file names are beside the .pci. The static forms work in the
 * working folder on the mean-subtracted warped<i>_<k>.fimg files of SpecificityCombinedTestFile
 * and keep the components in pcaR<i>.fimg, pcaG<i>.fimg and pcaB<i>.fimg, as ImagePCA names them.
 */
public class PCI
{
	static final String[] colLet = { "R", "G", "B" };

	Template template;
	FloatImage[] average = new FloatImage[3];
	ArrayList<FloatImage[]> comps = new ArrayList<FloatImage[]>();
	double[] eigenvalues = new double[0];

	public PCI()
	{
	}

	public FloatImage[] getAverage()
	{
		return average;
	}

	public Template getTemplate()
	{
		return template;
	}

	public int getCount()
	{
		return comps.size();
	}

	/**
	 * Reads a .pci file, using at most count of its components.
	 */
	public boolean read(String fileName, int count) throws IOException
	{
		String dir = new File(fileName).getAbsoluteFile().getParent() + File.separator;
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try
		{
			if (!br.readLine().trim().equals("Version 1"))
				return false;
			template = new Template();
			if (!template.read(dir + br.readLine().trim()))
				return false;
			average = readChannels(br, dir);
			int n = Math.min(count, Integer.parseInt(br.readLine().trim()));
			comps = new ArrayList<FloatImage[]>();
			eigenvalues = new double[n];
			for (int i = 0; i < n; i++)
			{
				eigenvalues[i] = Double.parseDouble(br.readLine().trim());
				comps.add(readChannels(br, dir));
			}
		}
		finally
		{
			br.close();
		}
		return true;
	}

	/** Reads the three channel images named on the next three lines. */
	static FloatImage[] readChannels(BufferedReader br, String dir) throws IOException
	{
		FloatImage[] fimg = new FloatImage[3];
		for (int k = 0; k < 3; k++)
		{
			fimg[k] = new FloatImage();
			if (!fimg[k].read(dir + br.readLine().trim()))
				throw new IOException("Bad channel image in .pci");
		}
		return fimg;
	}

	/** The dot product over the three channels, weighted by mask unless it is null. */
	static float dotProduct(FloatImage[] a, FloatImage[] b, FloatImage mask)
	{
		float dp = 0.0f;
		for (int k = 0; k < 3; k++)
		{
			if (mask == null)
				dp += a[k].dotProduct(b[k]);
			else
				dp += a[k].dotProduct(b[k], mask);
		}
		return dp;
	}

	/** The weights of the components for img, which is in the average shape and size. */
	public float[] analyse(FloatImage[] img)
	{
		return analyse(img, null);
	}

	/** As analyse(img), with the dot products taken inside mask. */
	public float[] analyse(FloatImage[] img, FloatImage mask)
	{
		FloatImage[] diff = new FloatImage[3];
		for (int k = 0; k < 3; k++)
		{
			diff[k] = img[k].copy();
			diff[k].subtract(average[k]);
		}
		float[] params = new float[comps.size()];
		for (int i = 0; i < params.length; i++)
			params[i] = dotProduct(diff, comps.get(i), mask);
		return params;
	}

	/** The average plus the components weighted by params. */
	public FloatImage[] reconstruct(float[] params)
	{
		FloatImage[] result = new FloatImage[3];
		for (int k = 0; k < 3; k++)
		{
			result[k] = average[k].copy();
			for (int i = 0; i < params.length && i < comps.size(); i++)
				result[k].add(comps.get(i)[k], params[i]);
		}
		return result;
	}

	/**
	 * Makes img, delineated by tem, the average: it is warped onto the average template at the
	 * average's size and, with normalise, each channel is brought to mean 0 and deviation 1 as
	 * the images of a normalised model are.
	 */
	public void replaceMean(BufferedImage img, Template tem, boolean normalise)
	{
		int w = average[0].getWidth(), h = average[0].getHeight();
		Warp warp = new LinearWarp(w, h, img.getWidth(), img.getHeight(), true);
		warp.interpolate(tem, template, true, true);
		FloatImage[] fimg = new FloatImage[3];
		for (int k = 0; k < 3; k++)
			fimg[k] = new FloatImage();
		FloatImage.convertImage(warp.warpImage(img), fimg[0], fimg[1], fimg[2]);
		for (int k = 0; k < 3 && normalise; k++)
			fimg[k].normalise(0f, 1f);
		average = fimg;
	}

	/**
	 * Builds the model from images that are already in one shape and size, keeping the
	 * components that explain the fraction variance of the total.
	 */
	public void build(ArrayList<BufferedImage> images, double variance)
	{
		ArrayList<FloatImage[]> centred = new ArrayList<FloatImage[]>();
		for (int i = 0; i < 3; i++)
			average[i] = new FloatImage();
		for (int i = 0; i < images.size(); i++)
		{
			FloatImage[] fimg = new FloatImage[3];
			for (int k = 0; k < 3; k++)
				fimg[k] = new FloatImage();
			FloatImage.convertImage(images.get(i), fimg[0], fimg[1], fimg[2]);
			for (int k = 0; k < 3; k++)
				average[k].addToAverage(fimg[k], i);
			centred.add(fimg);
		}
		for (FloatImage[] fimg : centred)
			for (int k = 0; k < 3; k++)
				fimg[k].subtract(average[k]);
		comps = new ArrayList<FloatImage[]>();
		eigenvalues = buildComponents(centred, images.size(), variance, average, null, comps);
	}

	/**
	 * The mean-subtracted image i: from centred, or when that is null from warped<i>_<k>.fimg.
	 */
	static FloatImage[] getCentred(ArrayList<FloatImage[]> centred, int i)
	{
		if (centred != null)
			return centred.get(i);
		FloatImage[] fimg = new FloatImage[3];
		for (int k = 0; k < 3; k++)
		{
			fimg[k] = new FloatImage();
			fimg[k].read("warped" + i + "_" + k + ".fimg");
		}
		return fimg;
	}

	/**
	 * The PCA of n mean-subtracted images through their matrix of dot products, as ImagePCA does
	 * it: the components that explain the fraction variance go to comps, or when that is null to
	 * the pcaR/G/B<i>.fimg files. Returns their eigenvalues.
	 */
	static double[] buildComponents(ArrayList<FloatImage[]> centred, int n, double variance, FloatImage[] average, FloatImage mask, ArrayList<FloatImage[]> comps)
	{
		BigMat mat = new BigMat(n, n);
		for (int i = 0; i < n; i++)
		{
			FloatImage[] current = getCentred(centred, i);
			for (int j = i; j < n; j++)
			{
				float dp = dotProduct(current, getCentred(centred, j), mask);
				mat.put(i, j, dp);
				mat.put(j, i, dp);
			}
		}
		BigMat eigenvectors = new BigMat(n, n);
		double[] eigenvalues = new double[n];
		mat.jacobi(eigenvalues, eigenvectors, new int[1]);
		int[] order = new int[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		PCA.quickSort(eigenvalues, order, 0, n);

		double totalVariance = 0.0, varExplained = 0.0;
		for (int i = 0; i < n; i++)
			totalVariance += eigenvalues[i];
		int maxCount = 0;
		while (varExplained < variance && maxCount < n)
			varExplained += eigenvalues[maxCount++] / totalVariance;

		for (int i = 0; i < maxCount; i++)
		{
			FloatImage[] comp = new FloatImage[3];
			for (int k = 0; k < 3; k++)
				comp[k] = new FloatImage(average[0].getWidth(), average[0].getHeight());
			for (int j = 0; j < n; j++)
			{
				FloatImage[] img = getCentred(centred, j);
				for (int k = 0; k < 3; k++)
					comp[k].add(img[k], (float) eigenvectors.get(j, order[i]));
			}
			float len = (float) Math.sqrt(dotProduct(comp, comp, mask));
			for (int k = 0; k < 3; k++)
			{
				comp[k].scale(1.0f / len);
				if (comps == null)
					comp[k].write("pca" + colLet[k] + i + ".fimg");
			}
			if (comps != null)
				comps.add(comp);
		}
		double[] kept = new double[maxCount];
		System.arraycopy(eigenvalues, 0, kept, 0, maxCount);
		return kept;
	}

	/**
	 * Builds the model of the n mean-subtracted warped<i>_<k>.fimg files, average fav, and returns
	 * the variance of the weights along each component kept.
	 */
	public static double[] buildWarpedFiles(int n, double variance, FloatImage[] fav, FloatImage mask)
	{
		double[] var = buildComponents(null, n, variance, fav, mask, null);
		for (int i = 0; i < var.length; i++)
			var[i] /= n > 1 ? n - 1 : 1;
		return var;
	}

	/** The weights of the first count file components for the mean-subtracted fimg. */
	public static float[] analyseFile(FloatImage[] fimg, FloatImage mask, int count)
	{
		float[] params = new float[count];
		for (int i = 0; i < count; i++)
			params[i] = dotProduct(fimg, readComponent(i), mask);
		return params;
	}

	/** The average fav plus the first count file components weighted by params. */
	public static FloatImage[] reconstructFile(float[] params, FloatImage[] fav, int count)
	{
		FloatImage[] result = new FloatImage[3];
		for (int k = 0; k < 3; k++)
			result[k] = fav[k].copy();
		for (int i = 0; i < count; i++)
		{
			FloatImage[] comp = readComponent(i);
			for (int k = 0; k < 3; k++)
				result[k].add(comp[k], params[i]);
		}
		return result;
	}

	static FloatImage[] readComponent(int i)
	{
		FloatImage[] comp = new FloatImage[3];
		for (int k = 0; k < 3; k++)
		{
			comp[k] = new FloatImage();
			comp[k].read("pca" + colLet[k] + i + ".fimg");
		}
		return comp;
	}
}
