/*
 * Checks unfold for modes 0 and 1 of a 2x3x2 Tensor against direct indexing, and that reconstruct
 * with one-hot weights in the other two modes returns the matching mode-0 column.
 */
package Braratia.tensor;

import static org.junit.Assert.*;

import Braratia.BigMat;

import org.junit.Test;

public class TensorTest
{
	@Test
	public void unfoldAndReconstructGiveBackTheData()
	{
		double[] data = new double[12];
		for (int n = 0; n < data.length; n++)
			data[n] = n * n;
		Tensor t = new Tensor(new int[] { 2, 3, 2 }, data);
		// element (i, j, k) is data[i + 2j + 6k]
		BigMat u1 = t.unfold(1);
		BigMat u0 = t.unfold(0);
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 2; k++)
				{
					assertEquals(data[i + 2 * j + 6 * k], u1.get(i + 2 * k, j), 0);
					assertEquals(data[i + 2 * j + 6 * k], u0.get(j + 3 * k, i), 0);
				}
		for (int j = 0; j < 3; j++)
			for (int k = 0; k < 2; k++)
			{
				double[][] params = { new double[3], new double[2] };
				// One-hot weights at j and k pick the single fiber at (j, k); for example j=2, k=1
				// gives column 5.
				params[0][j] = params[1][k] = 1;
				assertArrayEquals(u0.getColumn(j + 3 * k), t.reconstruct(params, 0), 0);
			}
	}
}
