/*
 * Builds a three-dimensional Gaussian from correlated random samples. It checks the covariance,
 * the eigenvalues, sampling from the model and conditioning on one coordinate. The fixed seed 5
 * makes the samples repeat from run to run.
 */
package Braratia;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import org.junit.Test;

public class GaussianTest
{
	/** J5: the covariance rebuilt from the eigen-decomposition is the samples' own, and so on. */
	@Test
	public void rebuiltCovarianceMatchesSamples() throws Exception
	{
		Random rand = new Random(5);
		Vector samples = new Vector();
		double c = Math.cos(Math.PI / 4);
		for (int i = 0; i < 300; i++)
		{
			double a = rand.nextGaussian(), b = 10 * rand.nextGaussian();
			// a (sd 1) and b (sd 10) are turned 45 degrees in the first two coordinates, and the
			// third has sd 5, so the principal variances are 1, 100 and 25.
			samples.add(new double[] {c * a + c * b, -c * a + c * b, 5 * rand.nextGaussian()});
		}
		Gaussian g = new Gaussian(3);
		assertTrue(g.build(samples));
		BigMat cov = g.getCovar(false);
		double[] m = g.getMean();
		for (int j = 0; j < 3; j++)
			for (int k = 0; k < 3; k++)
			{
				double s = 0;
				for (Object o : samples)
					s += (((double[]) o)[j] - m[j]) * (((double[]) o)[k] - m[k]) / 299;
				assertEquals(s, cov.get(j, k), 1e-9);
			}
		double[] d = g.getDiag().clone();
		Arrays.sort(d);
		assertEquals(1, d[0], 0.3);
		assertEquals(25, d[1], 6);
		assertEquals(100, d[2], 25);

		Gaussian g2 = new Gaussian(3);
		Vector again = new Vector();
		for (int i = 0; i < 3000; i++)
			again.add(g.getRandomSample(rand));
		g2.build(again);
		BigMat cov2 = g2.getCovar(false);
		for (int j = 0; j < 3; j++)
			for (int k = 0; k < 3; k++)
				assertEquals(cov.get(j, k), cov2.get(j, k), 10);

		// fixing coordinate 0 at 30 moves the mean of coordinate 1 by the regression on it
		Gaussian slice = g.slice(new double[] {30}, new double[1]);
		// The conditional mean of coordinate 1 is m1 + cov01 / cov00 * (30 - m0).
		assertEquals(m[1] + cov.get(0, 1) / cov.get(0, 0) * (30 - m[0]), slice.getMean()[0], 1e-6);
	}
}
