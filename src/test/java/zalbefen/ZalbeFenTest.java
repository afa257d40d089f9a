/*
 * Writes three 200x200 synthetic colour images and a list of their paths, trains a four-level
 * ZalbeFen model on them with three filters, then runs zalbefen.ZalbeFen's main in the same folder
 * and requires the printed PSNR to exceed 30.
 */
package zalbefen;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Braratia.Filter;
import Braratia.Stats.StatsTestData;

public class ZalbeFenTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static BufferedImage image(int k)
	{
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
			{
				int v = (int) (128 + 60 * Math.sin(x * (0.05 + 0.02 * k)) + 50 * Math.cos(y * 0.07));
				// v lies in 18..238, so red v, green 255−v and blue v/2+60 all stay within 0..255.
				img.setRGB(x, y, (v << 16) | ((255 - v) << 8) | (v / 2 + 60));
			}
		return img;
	}

	/**
	 * J35: train writes a four-level model from three images; main reads it and
	 * denoise-full-tmp_orig2_2.jpg from its working folder and prints the PSNR of its reconstruction.
	 */
	@Test
	public void trainThenMainPrintsPSNR() throws Exception
	{
		File dir = tmp.getRoot();
		File list = new File(dir, "list.txt");
		try (PrintWriter pw = new PrintWriter(list))
		{
			for (int k = 0; k < 3; k++)
			{
				File f = new File(dir, "t" + k + ".png");
				ImageIO.write(image(k), "png", f);
				pw.println(f.getPath());
			}
		}
		// Image 1 is also a training image, saved here as JPEG under the name main reads.
		ImageIO.write(image(1), "jpg", new File(dir, "denoise-full-tmp_orig2_2.jpg"));
		ArrayList<Filter> filters = new ArrayList<>();
		filters.add(new Filter(2, new float[] {1 / 16.f, 4 / 16.f, 6 / 16.f, 4 / 16.f, 1 / 16.f}));
		filters.add(new Filter(1, new float[] {-1 / 4.f, 2 / 4.f, -1 / 4.f}));
		// The first kernel sums to 1, the second and third to 0.
		filters.add(new Filter(1, new float[] {-2 / 4.f, 0 / 4.f, 2 / 4.f}));
		new ZalbeFen(4).train(list.getPath(), new File(dir, "full64linear.wcnn").getPath(), filters, 64);
		String out = StatsTestData.run(dir, "zalbefen.ZalbeFen");
		// 7 is the length of "PSNR = "; only the last such occurrence is parsed.
		double psnr = Double.parseDouble(out.substring(out.lastIndexOf("PSNR = ") + 7).trim());
		assertTrue(out, psnr > 30);
	}
}
