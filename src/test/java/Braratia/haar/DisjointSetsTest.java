/*
 * DisjointSets.main is run with its output captured as text by ComplexTest.run, and that text must
 * begin with the class count.
 */
package Braratia.haar;

import static org.junit.Assert.*;

import org.junit.Test;

import Braratia.ComplexTest;

public class DisjointSetsTest
{
	/** J3: {1,1,2,3,1,2} form three classes. */
	@Test
	public void mainCountsPartitions()
	{
		String out = ComplexTest.run(() -> DisjointSets.main(new String[0]));
		assertTrue(out, out.startsWith("Count = 3"));
	}
}
