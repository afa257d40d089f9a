/*
 * Writes twelve 32x32 gradient JPEGs with five-point templates, female1 to female12, into a
 * temporary folder. It runs the TPSWarp main there in a child JVM, then checks one warped image
 * and the f1f2X and f1f2Y displacement tables that the run writes.
 */
package Braratia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import Braratia.Stats.StatsTestData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TPSWarpTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 32x32 gradient image of colour k. */
	static BufferedImage image(int k)
	{
		BufferedImage b = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				b.setRGB(x, y, (x * 8 << 16) | (y * 8 << 8) | k);
		return b;
	}

	/** J14: twelve faces, each warped to every other; at a landmark of face j the displacement leads to face i's. */
	@Test
	public void warpsEveryFaceToEveryOther() throws Exception
	{
		File dir = tmp.getRoot();
		for (int i = 1; i <= 12; i++)
		{
			Template t = new Template();
			t.addPoint(4, 4);
			t.addPoint(27, 4);
			t.addPoint(27, 27);
			t.addPoint(4, 27);
			// Only this fifth point differs between faces, shifted by i % 4 and i % 3. For
			// example, face 1 has it at (13,15) and face 2 at (14,16), while the four corners stay
			// fixed.
			t.addPoint(12 + i % 4, 14 + i % 3);
			assertTrue(t.write(new File(dir, "female" + i + ".tem").getPath()));
			ImageIO.write(image(i * 20), "jpeg", new File(dir, "female" + i + ".jpg"));
		}
		StatsTestData.run(dir, "Braratia.TPSWarp");
		assertEquals(32, ImageIO.read(new File(dir, "female12to11.jpg")).getWidth());
		List<String> xs = Files.readAllLines(new File(dir, "f1f2X.txt").toPath());
		List<String> ys = Files.readAllLines(new File(dir, "f1f2Y.txt").toPath());
		assertEquals(32, xs.size());
		// female2's centre point (14,16) goes to female1's (13,15)
		assertEquals(-1, Float.parseFloat(xs.get(16).trim().split(" ")[14]), 1e-3);
		assertEquals(-1, Float.parseFloat(ys.get(16).trim().split(" ")[14]), 1e-3);
		// At the shared corner (27,4) the two faces agree, so the displacement is zero.
		assertEquals(0, Float.parseFloat(xs.get(4).trim().split(" ")[27]), 1e-3);
	}
}
