/*
 * Checks that ReversableANN's backwardPass inverts forwardPass on one input, both before and after
 * training on 40 random samples.
 */
package zalbefen;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Random;
import org.junit.Test;

public class ReversableANNTest
{
	/** J8: before and after training, the backward pass undoes the forward pass. */
	@Test
	public void trainingKeepsTheNetworkReversible()
	{
		ReversableANN ann = new ReversableANN(2, 3);
		double[] x = {0.2, 0.5, 0.1};
		assertArrayEquals(x, ann.backwardPass(ann.forwardPass(x)), 1e-6);
		Random rand = new Random(3);
		ArrayList<double[]> in = new ArrayList<double[]>();
		ArrayList<double[]> out = new ArrayList<double[]>();
		for (int i = 0; i < 40; i++)
		{
			double[] v = {rand.nextDouble(), rand.nextDouble(), rand.nextDouble()};
			in.add(v);
			// Seed 3 fixes the samples; the targets include the product v0·v1, so the mapping is
			// not linear.
			out.add(new double[] {v[0] * v[1], v[2], 0.5 * v[0]});
		}
		ann.train(in, out, 5, 20, 0.01, true);
		assertArrayEquals(x, ann.backwardPass(ann.forwardPass(x)), 1e-6);
	}
}
