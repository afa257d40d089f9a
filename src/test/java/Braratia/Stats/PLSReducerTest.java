package Braratia.Stats;

import static org.junit.Assert.*;

import Braratia.BigMat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PLSReducerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J9: the built-in example prints its matrices. */
	@Test
	public void mainPrintsBuiltInExample() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(bytes));
		try
		{
			PLSReducer.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		String out = bytes.toString();
		assertTrue(out.contains("R (3 x 4)"));
		assertTrue(out.contains("B (3 x 3)"));
		assertFalse(out.contains("NaN"));
	}

	/** J10: X reduced and reconstructed through the model keeps its sum of squares. */
	@Test
	public void weightedPLSMainPrintsSumsOfSquares() throws Exception
	{
		File x = StatsTestData.write(tmp.getRoot(), "x.csv", StatsTestData.X);
		File y = StatsTestData.write(tmp.getRoot(), "y.csv", StatsTestData.Y);
		String out = StatsTestData.run(tmp.getRoot(), "Braratia.Stats.WeightedPLS", x.getPath(), y.getPath());
		assertTrue(out, out.contains("Independent Sum of Squares :2427.0"));
		String resid = out.replaceAll("(?s).*Residual Sum of Squares :(\\S+).*", "$1");
		assertEquals(0.0, Double.parseDouble(resid), 1e-6);
	}

	/** Residuals mostly equal give a MAD of 0: the samples keep weight 1 instead of turning NaN. */
	@Test
	public void weightedPLSKeepsWeightsWhenMADIsZero()
	{
		WeightedPLS pls = new WeightedPLS();
		pls.wWeights = new double[5];
		BigMat Fw = new BigMat(1, 5);
		Fw.setColumn(0, new double[] {0, 0, 0, 1, 5});
		pls.calculateNewWeights(Fw, new boolean[5], null, new boolean[5]);
		assertArrayEquals(new double[] {1, 1, 1, 1, 1}, pls.wWeights, 1e-12);
	}

	/**
	 * Centred X of rank one: one component explains it all, and reducing then reconstructing a row
	 * on that line gives the row back, its score growing with its position on the line.
	 */
	@Test
	public void reduceAndReconstructRankOneData()
	{
		BigMat X = new BigMat(3, 5);
		double[] y = new double[5];
		for (int s = 0; s < 5; s++)
		{
			X.setRow(s, row(s + 1));
			y[s] = s + 1;
		}
		PLSReducer pls = new PLSReducer();
		pls.setIndependentData(X);
		pls.setDependentData(y);
		pls.train(true);

		assertEquals(1, pls.getOutputDimensions());
		double[] score = pls.reduceIndependent(row(2.5));
		assertArrayEquals(row(2.5), pls.reconstructIndependent(score), 1e-9);
		assertEquals(0.0, pls.reduceIndependent(row(3))[0], 1e-9);
		assertEquals(2 * pls.reduceIndependent(row(4))[0], pls.reduceIndependent(row(5))[0], 1e-9);
		assertArrayEquals(y, pls.predict(X), 1e-9);
	}

	private static double[] row(double s)
	{
		return new double[] {10 + s, 2 * s, 5 + 3 * s};
	}
}
