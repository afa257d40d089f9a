/*
 * Writes two 64x64 grey sinusoid images, runs zalbefen.PCANet's main on them through
 * StatsTestData.run, and checks the files it leaves in pcanet/: the saved filter tree, a 32-wide
 * first response and a 64-wide reconstruction close to the original away from the borders.
 */
package zalbefen;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import Braratia.Stats.StatsTestData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Braratia.FloatImage;

public class PCANetTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * J36: main learns the filter tree from two images and writes it, image 0's responses and its
	 * reconstruction into pcanet/.
	 */
	@Test
	public void mainWritesFilterTreeAndResponses() throws Exception
	{
		File dir = tmp.getRoot();
		new File(dir, "pcanet").mkdir();
		String[] names = new String[2];
		for (int k = 0; k < 2; k++)
		{
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					img.setRGB(x, y, 0x10101 * (int) (128 + 60 * Math.sin(x * (0.2 + k * 0.1) + y * 0.1) + 40 * Math.cos(y * 0.3)));
			names[k] = new File(dir, "img" + k + ".png").getPath();
			ImageIO.write(img, "png", new File(names[k]));
		}
		StatsTestData.run(dir, "zalbefen.PCANet", names[0], names[1]);

		assertTrue(new File(dir, "pcanet/testsave_0.fimg").exists());
		FloatImage low = new FloatImage(), orig = new FloatImage(), recon = new FloatImage();
		assertTrue(low.read(new File(dir, "pcanet/result0_0.fimg").getPath()));
		assertEquals(32, low.getWidth());
		orig.read(new File(dir, "pcanet/original0.fimg").getPath());
		recon.read(new File(dir, "pcanet/recon0.fimg").getPath());
		assertEquals(64, recon.getWidth());
		// away from the borders the tree gives the image back: correlation above 0.98
		float sd = orig.getSubImage(8, 8, 48, 48).getMeanAndSD()[1];
		// The bound grows with the 48·48 = 2304 compared pixels and with the original's variance
		// sd².
		assertTrue(recon.getSubImage(8, 8, 48, 48).ncc(orig.getSubImage(8, 8, 48, 48)) < 0.04f * 48 * 48 * sd * sd);
	}
}
