/*
 * Runs PQ.main through ComplexTest.run and splits the captured output at each "Removing". The
 * comma-separated numbers before the next "Adding" must never decrease.
 */
package Braratia;

import static org.junit.Assert.*;

import org.junit.Test;

public class PQTest
{
	/** J2: every "Removing" run that main prints comes out in ascending order. */
	@Test
	public void mainRemovesInOrder()
	{
		String out = ComplexTest.run(() -> PQ.main(new String[0]));
		String[] parts = out.split("Removing");
		assertEquals(4, parts.length);
		for (int p = 1; p < parts.length; p++)
		{
			String removed = parts[p].split("Adding")[0];
			int last = Integer.MIN_VALUE;
			for (String s : removed.split(", "))
			{
				if (s.trim().isEmpty())
					continue;
				int v = Integer.parseInt(s.trim());
				assertTrue(v >= last);
				last = v;
			}
		}
	}
}
