/*
 * Writes a 2 by 2 by 2 grid of five-point templates and 40 by 40 images, a second list, and a
 * mask, then runs J34 and checks the parameter CSV and the reconstructions. A second test fits a
 * two-value sample directly through the Multilinear API.
 */
package Braratia.tensor;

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

/**
 * J34 on 2 x 2 x 2 faces of five points: mode 1 moves the centre point across, mode 2 changes the
 * colour, mode 3 (the identity) moves the centre point down and changes the colour.
 */
public class MultilinearTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesParamsReconstructionsAndIdentities() throws Exception
	{
		File dir = tmp.getRoot();
		// The header gives three modes, each of size 2.
		StringBuilder list = new StringBuilder("3\n2 2 2\n");
		for (int i = 0; i < 8; i++)
		{
			// Index i splits into the three mode indices: i = 5 gives a = 1, b = 0, c = 1, so the
			// centre point is (23, 22), red is 100 + x and green is 120 + y.
			int a = i % 2, b = (i / 2) % 2, c = i / 4;
			Files.write(new File(dir, "tem" + i + ".tem").toPath(),
					("5\n10 10\n30 10\n30 30\n10 30\n" + (20 + 3 * a) + " " + (20 + 2 * c) + "\n0\n").getBytes());
			BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 40; y++)
				for (int x = 0; x < 40; x++)
					img.setRGB(x, y, ((100 + 60 * b + x) << 16) | ((80 + 40 * c + y) << 8) | (50 + 2 * x));
			ImageIO.write(img, "png", new File(dir, "img" + i + ".png"));
			list.append("img" + i + ".png tem" + i + ".tem\n");
		}
		Files.write(new File(dir, "list.txt").toPath(), list.toString().getBytes());
		// The second list holds img0 and img5.
		Files.write(new File(dir, "list2.txt").toPath(), "1\n2\nimg0.png tem0.tem\nimg5.png tem5.tem\n".getBytes());
		Files.write(new File(dir, "mask.msk").toPath(), "1\n4 0 1 2 3\n".getBytes());
		// where the reconstructions go on Windows; elsewhere "recon\" is part of their names
		new File(dir, "recon").mkdir();

		StatsTestData.run(dir, "Braratia.tensor.Multilinear", "list.txt", "40", "40", "mask.msk", "list2.txt");

		List<String> params = Files.readAllLines(new File(dir, "template_params.csv").toPath());
		// That is 22 rows; entries 16 to 21 form two blocks of three, and the last row of each
		// block (rows 18 and 21) starts with max prob.
		assertEquals(16 + 2 * 3, params.size());
		assertTrue(params.get(0).startsWith("tem0.tem, param[0], "));
		assertEquals("max prob, 0", params.get(18).substring(0, 11));
		assertEquals("max prob, 1", params.get(21).substring(0, 11));
		for (String name : new String[] { "tem7.tem", "img7.png", "average.jpg" })
			assertTrue(name, new File(dir, "recon\\" + name).length() > 0);
	}

	@Test
	public void fitsASampleWhenAModeIsLongerThanTheVectors() throws Exception
	{
		double[] data = new double[2 * 4 * 2];
		for (int n = 0; n < data.length; n++)
			data[n] = Math.sin(n * 1.3) + n % 3;
		Multilinear ml = new Multilinear(new Tensor(new int[] { 2, 4, 2 }, data), 0, 0.95);
		// The sample has length 2 while the middle mode has length 4, and reconstructing its
		// best-fit parameters must return it to within 1e-9.
		double[] x = { data[2], data[3] };
		assertArrayEquals(x, ml.reconstruct(ml.getBestFitEdgeParams(x)), 1e-9);
	}
}
