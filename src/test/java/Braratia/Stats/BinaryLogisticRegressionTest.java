package Braratia.Stats;

import static org.junit.Assert.*;

import Braratia.BigMat;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryLogisticRegressionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J11: w.csv, a.csv (a first row of negative numbers is data) and y.csv in the working folder; w, its inverse and the fit printed. */
	@Test
	public void mainPrintsInverseAndPredictions() throws Exception
	{
		File dir = tmp.getRoot();
		StatsTestData.write(dir, "w.csv", "4,1,2\n1,3,0\n2,0,5\n");
		StatsTestData.write(dir, "a.csv", "-1,-1.75\n-1,-1.25\n-1,-0.75\n-1,-0.25\n-1,0.25\n-1,0.75\n-1,1.25\n-1,1.75\n");
		StatsTestData.write(dir, "y.csv", "0\n0\n1\n0\n1\n0\n1\n1\n");
		String out = StatsTestData.run(dir, "Braratia.Stats.BinaryLogisticRegression");

		// The inverse of w is (1/43) * {15,-5,-6; -5,16,2; -6,2,11}.
		String inverse = out.substring(out.indexOf("invW (3 x 3)"));
		String[] first = inverse.split("\n")[1].split(", ");
		assertEquals(15.0 / 43, Double.parseDouble(first[0]), 1e-12);
		assertEquals(-6.0 / 43, Double.parseDouble(first[2]), 1e-12);

		// The labels are symmetric about x = 0, so the fit is too.
		String[] ret = out.substring(out.indexOf("ret :")).split("\n")[1].trim().split("\t");
		assertEquals(8, ret.length);
		assertEquals(1.0, Double.parseDouble(ret[0]) + Double.parseDouble(ret[7]), 1e-6);
		assertTrue(Double.parseDouble(ret[0]) < 0.5 && Double.parseDouble(ret[7]) > 0.5);
	}

	/** 600 samples, 250 right and 50 wrong on each side: the Matthews correlation is 2/3. */
	@Test
	public void matthewsCorrelationOfManySamples()
	{
		BigMat X = new BigMat(2, 600);
		double[] y = new double[600];
		for (int i = 0; i < 600; i++)
		{
			X.setRow(i, new double[] {1, i < 300 ? 1 : -1});
			y[i] = (i < 250 || i >= 550) ? 1 : 0;
		}
		BinaryLogisticRegression r = new BinaryLogisticRegression();
		r.setIndependentData(X);
		r.setDependentData(y);
		assertTrue(r.train(true));
		String stats = r.outputStatistics().toString();
		assertTrue(stats, stats.contains("Matthews correlation : 0.666"));
	}
}
