/*
 * Runs J29 as its own JVM on twelve synthetic faces, ten listed for training and two for testing,
 * then checks the filter, its results and the per-face errors. A second test checks that
 * FilterSet.getResponse on a flat response returns the spread of the Gaussian prior alone.
 */
package Braratia.oesf;

import static org.junit.Assert.*;

import Braratia.Complex;
import Braratia.FloatImage;
import Braratia.aam.CLMTest;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class AESFTest
{
	/** J29, run in its data folder (it reads the templates and writes errorsAESF2.txt there). */
	@Test
	public void j29BuildsAndTestsTheFilter() throws Exception
	{
		File dir = Files.createTempDirectory("aesf").toFile();
		Random r = new Random(5);
		// Both lists are closed when the try block ends, so they are complete before the child
		// process reads them.
		try (PrintWriter train = new PrintWriter(new File(dir, "train.txt")); PrintWriter test = new PrintWriter(new File(dir, "test.txt")))
		{
			for (int i = 0; i < 12; i++)
			{
				// Faces f0 to f9 go into train.txt, and f10 and f11 go into test.txt.
				CLMTest.writeFace(dir, "f" + i, r, true);
				(i < 10 ? train : test).println("f" + i + ".png f" + i + ".tem");
			}
		}
		// The child uses this JVM's Java and class path, runs in dir so its relative file names
		// resolve there, and writes all its output to log.txt.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "Braratia.oesf.AESF", "train.txt", "test.txt")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
		assertEquals(0, p.waitFor());
		assertTrue(new File(dir, "filterAESF.fimg").isFile());
		assertTrue(new File(dir, "resultAESF1.fimg").isFile());
		assertTrue(new File(dir, "resultAESF1.jpg").isFile());
		List<String> errors = Files.readAllLines(new File(dir, "errorsAESF2.txt").toPath());
		// There is one error row for each of the two test faces.
		assertEquals(2, errors.size());
		// the peak lies within a tenth of the eye corners' distance of point 0
		for (String e : errors)
			assertTrue(e, Double.parseDouble(e.split(",")[1]) < 0.1);
	}

	/** A flat response weighted by a prior of variance 4 has variance 4 about the given centre. */
	@Test
	public void filterSetWeightsByTheGaussianPrior()
	{
		ArrayList<double[]> priors = new ArrayList<double[]>();
		priors.add(new double[] {0, 0, 4, 4, 0});
		FilterSet set = new FilterSet(new ArrayList<Complex[]>(), priors);
		float[] ones = new float[128 * 128];
		Arrays.fill(ones, 1);
		// The responses are set directly, so no filters are needed, and the response is 1 over the
		// whole 128 by 128 image.
		set.responses = new ArrayList<FloatImage>();
		set.responses.add(new FloatImage(128, 128, ones));
		// cqf starts at the centre (64, 64) with zeros elsewhere, and getResponse fills entries 2
		// to 4 while entry 0 stays at 64.
		double[] cqf = {64, 64, 0, 0, 0, 0};
		set.getResponse(0, 1, cqf, 21);
		assertEquals(64, cqf[0], 0);
		assertEquals(4, cqf[2], 0.01);
		assertEquals(4, cqf[3], 0.01);
		assertEquals(0, cqf[4], 1e-9);
	}
}
