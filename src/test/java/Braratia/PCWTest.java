/*
 * Builds a temporary folder holding four random three-level pyramids, a PCW\all.pcw list pairing a
 * number with each pyramid name, and a 32x32 binary PPM texture. It then runs the Braratia.PCW
 * main in a child JVM with that folder as its working directory, and checks that output3.jpg comes
 * out 32 pixels high.
 */
package Braratia;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;

import javax.imageio.ImageIO;

import Braratia.Stats.StatsTestData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PCWTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J17: a model of three components read from PCW\all.pcw re-textures av_all_texture.ppm. */
	@Test
	public void retexturesAverage() throws Exception
	{
		File dir = tmp.getRoot();
		Random r = new Random(1);
		String[] names = {"avg.pyr", "compa.pyr", "compb.pyr", "compc.pyr"};
		for (String n : names)
		{
			Pyramid p = new Pyramid(32, 32, 3);
			for (int l = 0; l < 3; l++)
				for (int y = 0; y < p.horizontal[l].height; y++)
					for (int x = 0; x < p.horizontal[l].width; x++)
					{
						p.horizontal[l].set(x, y, (float) r.nextGaussian());
						p.vertical[l].set(x, y, (float) r.nextGaussian());
					}
			p.write(new File(dir, n));
		}
		PrintStream ps = new PrintStream(new File(dir, "PCW\\all.pcw"));
		ps.println("3 avg.pyr\n0.5 compa.pyr\n0.3 compb.pyr\n2e-1 compc.pyr");
		ps.close();
		OutputStream o = new FileOutputStream(new File(dir, "av_all_texture.ppm"));
		o.write("P6\n32 32\n255\n".getBytes());
		for (int i = 0; i < 32 * 32; i++)
		{
			// Pixel i sits at column i % 32 and row i / 32, so red ramps with x and green with y
			// from 0 to 248 in steps of 8, with blue fixed at 100.
			o.write(i % 32 * 8);
			o.write(i / 32 * 8);
			o.write(100);
		}
		o.close();
		StatsTestData.run(dir, "Braratia.PCW");
		assertEquals(32, ImageIO.read(new File(dir, "output3.jpg")).getHeight());
	}
}
