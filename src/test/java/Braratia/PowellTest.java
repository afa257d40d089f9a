/*
 * Minimises a shifted quadratic bowl with the powell and spsa methods the bowl inherits from
 * Powell, and checks that both land near its centre. Powell must also throw once the iteration cap
 * is reached.
 */
package Braratia;

import static org.junit.Assert.*;

import org.junit.Test;

public class PowellTest
{
	/** A quadratic bowl with a cross term, centred at (3, -2, 1). */
	static class Bowl extends Powell
	{
		int iterations;

		public double func(double[] p)
		{
			double x = p[0] - 3, y = p[1] + 2, z = p[2] - 1;
			// The cross term x*y tilts the bowl's principal axes away from the coordinate axes.
			// The Hessian {2,1,0; 1,4,0; 0,0,6} is positive definite, so the centre is the only
			// minimum.
			return x * x + 2 * y * y + 3 * z * z + x * y;
		}

		public void onIteration(double[] p)
		{
			iterations++;
		}
	}

	@Test
	public void powellFindsMinimumOfQuadratic() throws PowellException
	{
		Bowl bowl = new Bowl();
		double[] p = new double[3];
		int[] iter = {0};
		bowl.powell(p, 1e-10, iter, 100);
		assertArrayEquals(new double[] {3, -2, 1}, p, 1e-4);
		assertTrue(bowl.iterations > 0);
	}

	@Test(expected = PowellException.class)
	public void powellThrowsPastIterationLimit() throws PowellException
	{
		new Bowl().powell(new double[] {100, 100, 100}, 1e-30, new int[1], 1);
	}

	@Test
	public void spsaApproachesMinimum()
	{
		Bowl bowl = new Bowl();
		bowl.random.setSeed(3);
		double[] p = new double[3];
		bowl.spsa(p, 0.2, 0.1, 10, 0.602, 0.101, 1e-12, 2000);
		assertArrayEquals(new double[] {3, -2, 1}, p, 0.05);
	}
}
