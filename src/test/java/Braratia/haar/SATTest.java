package Braratia.haar;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Braratia.ComplexTest;

public class SATTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BufferedImg noise(int w, int h)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(5);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, r.nextInt(0x1000000));
		return new BufferedImg(img);
	}

	/** J30: main prints ten tilted and ten upright table sums, each beside the direct sum. */
	@Test
	public void mainPrintsMatchingSums() throws Exception
	{
		File file = tmp.newFile("img.png");
		ImageIO.write(noise(40, 30), "png", file);
		String out = ComplexTest.run(() -> SAT.main(new String[] {file.getPath()}));
		Matcher m = Pattern.compile("= \\((\\S+), (\\S+)\\)").matcher(out);
		int n = 0;
		for (; m.find(); n++)
			assertEquals(out, Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)), 1e-6);
		assertEquals(out, 20, n);
	}

	/**
	 * Every upright and tilted rectangle inside a small image: table sums equal direct sums, and a
	 * tilted w x h rectangle weighs w * h pixels, as Feature.calcHidRects assumes.
	 */
	@Test
	public void tableSumsEqualDirectSums()
	{
		BufferedImg flat = new BufferedImg(HaarTestData.blankImage(13, 11, 100));
		assertEquals(100 * 3 * 2, new SAT(flat, false, true).getSumOfTiltedVals(5, 2, 3, 2), 1e-6);
		BufferedImg img = noise(13, 11);
		SAT sat = new SAT(img), tilted = new SAT(img, false, true);
		for (int x = 0; x < 13; x++)
			for (int y = 0; y < 11; y++)
				for (int w = 0; x + w <= 13; w++)
					for (int h = 0; y + h <= 11; h++)
					{
						assertEquals(SAT.sumOfVals(img, x, y, w, h), sat.getSumOfVals(x, y, x + w, y + h), 1e-6);
						if (x - h >= 0 && x + w < 13 && y + w + h < 11)
							assertEquals("tilted " + x + "," + y + "," + w + "," + h, SAT.sumOfTiltedVals(img, x, y, w, h),
								tilted.getSumOfTiltedVals(x, y, w, h), 1e-6);
					}
	}
}
