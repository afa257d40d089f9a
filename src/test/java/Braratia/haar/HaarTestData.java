package Braratia.haar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Test data for Haar detection: synthetic face-like images and two tiny cascades in the old XML
 * layout that HaarReader reads. The face cascade (20 x 20 window) fires on faceImage's faces and
 * the eye cascade (8 x 8 window) on their eyes: a face s pixels wide is found near scale s / 20,
 * its eyes near scale s / 30. Neither fires on a blank image.
 */
public class HaarTestData
{
	/** Face pattern on a 20 x 20 grid: {x, y, w, h, grey}, drawn in order over background 240. */
	private static final int[][] FACE = {
		{0, 0, 20, 20, 200},	// skin
		{3, 5, 4, 4, 30},		// eye on the image's left
		{13, 5, 4, 4, 30}};		// eye on the image's right

	/** A grey w x h image with a face-like square of side size at each (x, y) in corners. */
	public static BufferedImage faceImage(int w, int h, int size, int... corners)
	{
		BufferedImage img = blankImage(w, h, 240);
		Graphics g = img.getGraphics();
		for (int i = 0; i + 1 < corners.length; i += 2)
		{
			for (int[] r : FACE)
			{
				g.setColor(new Color(r[4], r[4], r[4]));
				int x0 = corners[i] + r[0] * size / 20, y0 = corners[i + 1] + r[1] * size / 20;
				g.fillRect(x0, y0, corners[i] + (r[0] + r[2]) * size / 20 - x0, corners[i + 1] + (r[1] + r[3]) * size / 20 - y0);
			}
		}
		g.dispose();
		return img;
	}

	/** Centre of the eye on the image's right of the face at (x, y) of side size. */
	public static double[] rightEyeCentre(int x, int y, int size)
	{
		return new double[] {x + 15 * size / 20.0, y + 7 * size / 20.0};
	}

	/** A w x h image of one grey level. */
	public static BufferedImage blankImage(int w, int h, int grey)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(grey, grey, grey));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	/**
	 * Writes the two-stage face cascade: stage 0 asks for an eye band darker than both the
	 * forehead above and the cheeks below it, stage 1 for each eye darker than its surround and
	 * (a tilted feature) a bright nose diamond inside a darker one.
	 */
	public static File writeFaceCascade(File file) throws IOException
	{
		return writeCascade(file, "20 20",
			stage("1.5", tree("2 0 16 10 -1.", "2 0 16 4 2.", 0, "0.05", "0.", "1.")
				+ tree("2 4 16 12 -1.", "2 10 16 6 2.", 0, "0.05", "0.", "1.")),
			stage("2.5", tree("1 3 8 8 -1.", "3 5 4 4 4.", 0, "-0.05", "1.", "0.")
				+ tree("11 3 8 8 -1.", "13 5 4 4 4.", 0, "-0.05", "1.", "0.")
				+ tree("10 3 8 8 -1.", "10 7 4 4 4.", 1, "0.01", "0.", "1.")));
	}

	/** Writes the one-stage eye cascade (8 x 8 window): a dark centre in a lighter ring. */
	public static File writeEyeCascade(File file) throws IOException
	{
		return writeCascade(file, "8 8", stage("0.5", tree("0 0 8 8 -1.", "1 1 6 6 2.", 0, "-0.5", "1.", "0.")));
	}

	private static String tree(String rect0, String rect1, int tilted, String threshold, String left, String right)
	{
		return "<_>\n<!-- tree -->\n<_>\n<feature>\n<rects>\n<_>" + rect0 + "</_>\n<_>" + rect1 + "</_></rects>\n<tilted>"
			+ tilted + "</tilted></feature>\n<threshold>" + threshold + "</threshold>\n<left_val>" + left
			+ "</left_val>\n<right_val>" + right + "</right_val></_></_>\n";
	}

	private static String stage(String threshold, String trees)
	{
		return "<_>\n<trees>\n" + trees + "</trees>\n<stage_threshold>" + threshold + "</stage_threshold>\n<parent>-1</parent>\n<next>-1</next></_>\n";
	}

	private static File writeCascade(File file, String size, String... stages) throws IOException
	{
		try (PrintWriter out = new PrintWriter(file, "UTF-8"))
		{
			out.println("<?xml version=\"1.0\"?>\n<opencv_storage>\n<cascade type_id=\"opencv-haar-classifier\">");
			out.println("<size>" + size + "</size>\n<stages>");
			for (String s : stages)
				out.print(s);
			out.println("</stages></cascade>\n</opencv_storage>");
		}
		return file;
	}
}
