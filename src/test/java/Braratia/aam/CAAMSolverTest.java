package Braratia.aam;

import static org.junit.Assert.*;

import Braratia.ComplexTest;
import org.junit.Test;

public class CAAMSolverTest
{
	/** J6: main's edge model moves both ends by one sample. */
	@Test
	public void mainPrintsUnitUpdate()
	{
		String out = ComplexTest.run(() -> CAAMSolver.main(new String[0]));
		String[] v = out.replace("update = ", "").trim().split(", ");
		assertEquals(1, Double.parseDouble(v[0]), 1e-9);
		assertEquals(-1, Double.parseDouble(v[1]), 1e-9);
	}
}
