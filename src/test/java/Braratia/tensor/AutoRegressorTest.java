/*
 * Trains an AutoRegressor on one straight two-dimensional sequence, then expects every error on
 * another straight stretch with the same step to be zero.
 */
package Braratia.tensor;

import static org.junit.Assert.*;

import java.util.LinkedList;

import org.junit.Test;

public class AutoRegressorTest
{
	/**
	 * Point t is (x0 + t, y0 + 2t), so each step adds (1, 2).
	 */
	static LinkedList<double[]> line(double x0, double y0, int n)
	{
		LinkedList<double[]> s = new LinkedList<double[]>();
		for (int t = 0; t < n; t++)
			s.add(new double[] { x0 + t, y0 + 2 * t });
		return s;
	}

	@Test
	public void predictsAnotherStretchOfALinearSequence()
	{
		LinkedList<LinkedList<double[]>> train = new LinkedList<LinkedList<double[]>>();
		train.add(line(0, 1, 8));
		AutoRegressor ar = new AutoRegressor(train, 1, 0);
		LinkedList<double[]> errors = ar.test(line(5, 11, 6));
		assertEquals(5, errors.size());
		for (double[] e : errors)
			assertArrayEquals(new double[2], e, 1e-9);
	}
}
