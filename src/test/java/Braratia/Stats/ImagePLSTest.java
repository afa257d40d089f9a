package Braratia.Stats;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import Braratia.FloatImage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J13: the three image PLS programs on six small JPEGs. The lists are given as bare file names
 * and end in a blank line, so the images resolve against the working folder and the count stays
 * six.
 */
public class ImagePLSTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachProgramWritesLoadingsAndVariances() throws Exception
	{
		String[][] runs = {{"ImagePLS", "list.txt", "w5.fimg", "p5.fimg"}, {"WaveletPLS", "list.csv", "w5.pyr", "p5.pyr"},
		  {"WaveletRGBPLS", "list.txt", "w5_2.pyr", "p5_2.pyr"}};
		for (String[] run : runs)
		{
			File dir = tmp.newFolder(run[0]);
			StatsTestData.writeFaces(dir);
			StatsTestData.write(dir, "list.txt", "face1.jpg\nface2.jpg\nface3.jpg\nface4.jpg\nface5.jpg\nface6.jpg\n\n");
			StatsTestData.write(dir, "list.csv", "image,template\nface1.jpg,a.tem\nface2.jpg,a.tem\nface3.jpg,a.tem\n"
			  + "face4.jpg,a.tem\nface5.jpg,a.tem\nface6.jpg,a.tem\n\n");
			StatsTestData.write(dir, "y.csv", "1,3\n2,1\n3,4\n4,1\n5,5\n6,9\n");
			StatsTestData.run(dir, "Braratia.Stats." + run[0], run[1], "y.csv");

			assertTrue(run[0], new File(dir, run[2]).exists() && new File(dir, run[3]).exists());
			List<String> lines = Files.readAllLines(new File(dir, "Variances.csv").toPath());
			assertEquals(2, lines.size());
			for (String line : lines)
			{
				String[] v = line.split(",");
				assertEquals(6, v.length);
				double sum = 0;
				for (String s : v)
				{
					sum += Double.parseDouble(s);
				}
				// The fractions of variance explained add up to at most the whole.
				assertTrue(run[0] + ": " + line, sum > 0 && sum <= 1.0 + 1e-6);
			}
		}
	}

	/** A loading is the images' regression on the scores of its unit weight, so their product is 1. */
	@Test
	public void loadingTimesWeightIsOne() throws Exception
	{
		File dir = tmp.getRoot();
		StatsTestData.writeFaces(dir);
		StatsTestData.write(dir, "list.txt", "face1.jpg\nface2.jpg\nface3.jpg\nface4.jpg\nface5.jpg\nface6.jpg\n\n");
		StatsTestData.write(dir, "y.csv", "1,3\n2,1\n3,4\n4,1\n5,5\n6,9\n");
		StatsTestData.run(dir, "Braratia.Stats.ImagePLS", "list.txt", "y.csv");
		for (int l = 0; l < 2; l++)
		{
			FloatImage w = new FloatImage(), p = new FloatImage();
			assertTrue(w.read(new File(dir, "w" + l + ".fimg").getPath()) && p.read(new File(dir, "p" + l + ".fimg").getPath()));
			assertEquals(1.0, w.dotProduct(p), 1e-4);
		}
	}
}
