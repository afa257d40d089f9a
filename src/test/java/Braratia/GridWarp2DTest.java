package Braratia;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import Braratia.Stats.StatsTestData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GridWarp2DTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J15: the moved corner control point pulls the far corner of average.jpg into the top left. */
	@Test
	public void warpsAverageIntoTest() throws Exception
	{
		File dir = tmp.getRoot();
		BufferedImage in = TPSWarpTest.image(128);
		ImageIO.write(in, "jpeg", new File(dir, "average.jpg"));
		StatsTestData.run(dir, "Braratia.GridWarp2D");
		BufferedImage out = ImageIO.read(new File(dir, "test.jpg"));
		assertEquals(32, out.getWidth());
		// (0,0) samples (55.6,55.6), clamped to the bright last pixel; average.jpg has no red at (0,0)
		assertTrue(new Color(out.getRGB(0, 0)).getRed() > 100);
		assertEquals(new Color(in.getRGB(28, 28)).getRed(), new Color(out.getRGB(28, 28)).getRed(), 12);
	}

	@Test
	public void splineWeightsSumToOne()
	{
		GridWarp2D w = new GridWarp2D(4, 4, 40, 40);
		for (double x = 0; x < 1; x += 0.125)
			assertEquals(1.0, w.spline(x + 3) + w.spline(x + 2) + w.spline(x + 1) + w.spline(x), 1e-12);
	}
}
