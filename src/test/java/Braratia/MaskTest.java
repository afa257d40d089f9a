/*
 * Reads a one-region mask file and rasterises it over a five-point template, then checks values
 * inside and outside the square. The region runs through template points 1 to 4, the square's
 * corners, so point 0 at (2, 2) lies outside it.
 */
package Braratia;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A region through the four corners of a square is rasterised inside it only. */
	@Test
	public void squareRegionIsInside() throws Exception
	{
		File f = tmp.newFile("square.msk");
		PrintStream ps = new PrintStream(f);
		ps.println("1\n4 1 2 3 4");
		ps.close();
		Mask mask = new Mask();
		assertTrue(mask.read(f));
		Template tem = new Template();
		tem.addPoint(2, 2);
		tem.addPoint(10, 10);
		tem.addPoint(30, 10);
		tem.addPoint(30, 30);
		tem.addPoint(10, 30);
		// Outside the region is -1 and inside is 2: the centre (20, 20) and (11, 29) just inside a
		// corner are inside, while (5, 20), (20, 35) and (2, 2) are outside.
		FloatImage img = mask.getAsFloatImage(tem, 40, 40, -1.0f, 2.0f);
		assertEquals(40, img.getWidth());
		assertEquals(2.0f, img.get(20, 20), 0);
		assertEquals(2.0f, img.get(11, 29), 0);
		assertEquals(-1.0f, img.get(5, 20), 0);
		assertEquals(-1.0f, img.get(20, 35), 0);
		assertEquals(-1.0f, img.get(2, 2), 0);
	}
}
