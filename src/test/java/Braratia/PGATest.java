package Braratia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Test;

public class PGATest
{
	/** J7: the self-test prints five means of the same data in other orders, each on the unit sphere. */
	@Test
	public void selfTestPrintsUnitMeans()
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try
		{
			PGA.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		String[] lines = bytes.toString().split("\n");
		int means = 0;
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith("Mean"))
			{
				double len = 0;
				for (String v : lines[i + 1].split(", "))
				{
					double x = Double.parseDouble(v.trim());
					len += x * x;
				}
				assertEquals(1, len, 1e-9);
				means++;
			}
		assertEquals(5, means);
	}

	/** The mean of two unit vectors is the midpoint of the arc between them. */
	@Test
	public void meanOfTwoIsArcMidpoint()
	{
		Vector<double[]> data = new Vector<double[]>();
		data.add(new double[] {1, 0, 0});
		data.add(new double[] {0, 1, 0});
		double h = Math.sqrt(0.5);
		assertArrayEquals(new double[] {h, h, 0}, new PGA(data).getMean(), 1e-12);
	}

	/** A vector equal to the running mean leaves the mean where it is. */
	@Test
	public void meanOfEqualVectorsIsThatVector()
	{
		Vector<double[]> data = new Vector<double[]>();
		double h = Math.sqrt(0.5);
		data.add(new double[] {h, h, 0});
		data.add(new double[] {h, h, 0});
		assertArrayEquals(new double[] {h, h, 0}, new PGA(data).getMean(), 1e-12);
	}
}
