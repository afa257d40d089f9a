package Braratia.mdl;

import Braratia.Template;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.imageio.ImageIO;

/**
 * Test data for the registration and appearance-model jobs: small shaded synthetic faces whose
 * position and size vary with their number, with 97-point templates (0 and 1 the eyes, 2 to 95
 * the face outline, 96 the mouth), and a child JVM to run a job's main in a working folder.
 */
public class FaceTestData
{
	/** Centre, radii and eye spacing of face i on a w x h image. */
	static float[] geometry(int w, int h, int i)
	{
		return new float[] {w * (0.5f + 0.03f * (i % 3 - 1)), h * (0.5f + 0.03f * ((i / 3) % 3 - 1)),
			w * (0.3f + 0.02f * (i % 2)), h * (0.36f - 0.02f * (i % 4 / 2)), 0.33f + 0.02f * (i % 5) / 4};
	}

	public static BufferedImage face(int w, int h, int i)
	{
		float[] g = geometry(w, h, i);
		Template t = template(w, h, i);
		float er = g[2] * 0.12f;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				double u = (x - g[0]) / g[2], v = (y - g[1]) / g[3], r = u * u + v * v;
				int rgb = 0x303848 + (int) (40.0 * y / h) * 0x010101;
				if (r < 1)
				{
					double s = 1 - 0.4 * r;
					rgb = ((int) (220 * s) << 16) | ((int) (170 * s) << 8) | (int) (140 * s);
				}
				for (int e = 0; e < 2; e++)
					if (t.getPoint(e).distance(x, y) < er)
						rgb = 0x202020;
				double mx = (x - t.getPoint(96).x) / (g[2] * 0.4), my = (y - t.getPoint(96).y) / (g[3] * 0.12);
				if (mx * mx + my * my < 1)
					rgb = 0x802020;
				img.setRGB(x, y, rgb);
			}
		return img;
	}

	public static Template template(int w, int h, int i)
	{
		float[] g = geometry(w, h, i);
		Template t = new Template();
		t.addPoint(g[0] - g[4] * g[2], g[1] - 0.2f * g[3]);
		t.addPoint(g[0] + g[4] * g[2], g[1] - 0.2f * g[3]);
		for (int k = 0; k < 94; k++)
			t.addPoint(g[0] + 0.95f * g[2] * (float) Math.cos(2 * Math.PI * k / 94), g[1] + 0.95f * g[3] * (float) Math.sin(2 * Math.PI * k / 94));
		t.addPoint(g[0], g[1] + 0.5f * g[3]);
		return t;
	}

	/**
	 * Writes face<i>.jpg and face<i>.tem for i below n, avg.tem (their mean), dat_with_ears.msk
	 * (the face outline), list.txt (the images) and pairs.txt (image and template a line).
	 */
	public static void write(File dir, int w, int h, int n) throws IOException
	{
		Template[] tems = new Template[n];
		try (PrintWriter list = new PrintWriter(new File(dir, "list.txt")); PrintWriter pairs = new PrintWriter(new File(dir, "pairs.txt")))
		{
			for (int i = 0; i < n; i++)
			{
				ImageIO.write(face(w, h, i), "jpeg", new File(dir, "face" + i + ".jpg"));
				tems[i] = template(w, h, i);
				tems[i].write(new File(dir, "face" + i + ".tem").getPath());
				list.println("face" + i + ".jpg");
				pairs.println("face" + i + ".jpg face" + i + ".tem");
			}
		}
		Template av = new Template();
		av.average(tems);
		av.write(new File(dir, "avg.tem").getPath());
		try (PrintWriter msk = new PrintWriter(new File(dir, "dat_with_ears.msk")))
		{
			msk.print("1\n12");
			for (int k = 0; k < 12; k++)
				msk.print(" " + (2 + 8 * k));
			msk.println();
		}
	}

	/**
	 * The spread of the images (mean squared difference from their average, green band) and the
	 * sharpness of that average (mean squared difference of neighbouring pixels): registration
	 * lowers the one and raises the other.
	 */
	public static double[] spreadAndSharpness(File dir, String... names) throws IOException
	{
		BufferedImage[] images = new BufferedImage[names.length];
		for (int i = 0; i < names.length; i++)
			images[i] = ImageIO.read(new File(dir, names[i]));
		int w = images[0].getWidth(), h = images[0].getHeight();
		double[] mean = new double[w * h], result = new double[2];
		for (BufferedImage img : images)
			for (int p = 0; p < w * h; p++)
				mean[p] += (img.getRGB(p % w, p / w) >> 8 & 255) / (double) names.length;
		for (BufferedImage img : images)
			for (int p = 0; p < w * h; p++)
				result[0] += Math.pow((img.getRGB(p % w, p / w) >> 8 & 255) - mean[p], 2) / (w * h * names.length);
		for (int p = 0; p < w * h - w; p++)
			result[1] += (Math.pow(mean[p + 1] - mean[p], 2) + Math.pow(mean[p + w] - mean[p], 2)) / (w * h);
		return result;
	}
}
