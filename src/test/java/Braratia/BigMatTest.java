/*
 * Checks a dense matrix class addressed as get(x, y), where x is a column and y is a row. It
 * covers products and transposed products, solving and pseudo-inverting by singular value
 * decomposition, Jacobi eigenvectors, and a round trip through the ini text file. The helpers mat
 * and assertMat fill and compare a matrix from values listed row by row, so each literal list
 * reads as the matrix's rows.
 */
package Braratia;

import static org.junit.Assert.*;

import Braratia.DataBase.iniFile;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BigMatTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A w x h matrix from values given row by row. */
	static BigMat mat(int w, int h, double... v)
	{
		BigMat m = new BigMat(w, h);
		// Value i goes to column i % w and row i / w; with w = 3, v[4] lands at (1, 1).
		for (int i = 0; i < v.length; i++)
			m.put(i % w, i / w, v[i]);
		return m;
	}

	static void assertMat(BigMat m, int w, int h, double tol, double... v)
	{
		assertEquals(w, m.getWidth());
		assertEquals(h, m.getHeight());
		for (int i = 0; i < v.length; i++)
			assertEquals(v[i], m.get(i % w, i / w), tol);
	}

	@Test
	public void productsTakeRowsTimesColumns()
	{
		BigMat a = mat(3, 2, 1, 2, 3, 4, 5, 6);
		BigMat b = mat(2, 3, 1, 0, 0, 1, 1, 1);
		// a is the 2-row by 3-column matrix [1 2 3; 4 5 6] and b is [1 0; 0 1; 1 1], so row 0 of a
		// times b is (1+3, 2+3) = (4, 5); multiplyTranspose with (1, 1) adds the two rows of a,
		// giving 5, 7, 9.
		assertMat(a.multiply(b), 2, 2, 0, 4, 5, 10, 11);
		assertArrayEquals(new double[] {6, 15}, a.multiply(new double[] {1, 1, 1}), 0);
		assertArrayEquals(new double[] {5, 7, 9}, a.multiplyTranspose(new double[] {1, 1}), 0);
		// The corner of a-transpose-times-a is 1*1 + 4*4 = 17, and a-times-a-transpose has 1+4+9 =
		// 14 and 16+25+36 = 77 on its diagonal.
		assertMat(a.multiplyTranspose(a), 3, 3, 0, 17, 22, 27, 22, 29, 36, 27, 36, 45);
		assertMat(a.multiplyOtherTranspose(a), 2, 2, 0, 14, 32, 32, 77);
	}

	@Test
	public void svdSolvesAndInvertsTransposed()
	{
		// svbksb solves sum over y of get(x, y) * out[y] = b[x]
		BigMat a = mat(3, 3, 2, 1, 0, 0, 3, 1, 1, 0, 4);
		// b is built from the known answer with the transposed product, so the back substitution
		// must return exactly (1, 2, 3).
		double[] b = a.multiplyTranspose(new double[] {1, 2, 3});
		BigMat v = new BigMat();
		double[] w = new double[3];
		assertTrue(a.svdcmp(v, w));
		double[] out = new double[3];
		a.svbksb(w, v, b, out, 1e-10);
		assertArrayEquals(new double[] {1, 2, 3}, out, 1e-10);
		// invertSVD keeps the shape: its transpose is the pseudo-inverse
		BigMat t = mat(2, 3, 1, 2, 3, 4, 5, 7);
		BigMat p = t.invertSVD(1e-12);
		// t has 3 rows and 2 independent columns, so the transposed result times t must be the 2x2
		// identity.
		assertMat(p.transposeCopy().multiply(t), 2, 2, 1e-10, 1, 0, 0, 1);
	}

	@Test
	public void jacobiFindsKnownEigenvectors()
	{
		// s is symmetric; its block [2 1; 1 2] has eigenvalues 3 and 1 with vectors (1, 1) and (1,
		// -1) over root 2, and the 5 stays on its own axis.
		BigMat s = mat(3, 3, 2, 1, 0, 1, 2, 0, 0, 0, 5);
		double[] d = new double[3];
		BigMat v = new BigMat(3, 3);
		assertTrue(s.jacobi(d, v, new int[1]));
		// After sort the values fall as 5, 3, 1 and each row of v stays with its value.
		v.sort(d);
		assertArrayEquals(new double[] {5, 3, 1}, d, 1e-12);
		// eigenvector k is row k of v
		double r = Math.sqrt(0.5);
		assertArrayEquals(new double[] {0, 0, 1}, abs(v.getRowCopy(0)), 1e-12);
		assertArrayEquals(new double[] {r, r, 0}, abs(v.getRowCopy(1)), 1e-12);
		// An eigenvector's sign is free, so only the opposite signs of the eigenvalue-1 vector's
		// two components are checked.
		assertEquals(-v.get(0, 2), v.get(1, 2), 1e-12);
		// The jacobi call must leave the input's diagonal as it was.
		assertEquals(2, s.get(0, 0), 0);
	}

	static double[] abs(double[] v)
	{
		// Changes the given array in place and returns that same array.
		for (int i = 0; i < v.length; i++)
			v[i] = Math.abs(v[i]);
		return v;
	}

	@Test
	public void iniFileTextRoundTrip() throws Exception
	{
		// The values span tiny and huge magnitudes, so the text form has to keep exponents; the
		// second check holds 1e-9 to 1e-22, which the 1e-6 tolerance of assertMat would miss.
		BigMat m = mat(2, 2, -1.5, 1e-9, 2e21, Math.PI);
		iniFile f = new iniFile();
		f.set("P", m);
		File file = tmp.newFile("m.ini");
		f.write(file);
		assertMat(new iniFile(file).getBigMat("P"), 2, 2, 1e-6, -1.5, 1e-9, 2e21, Math.PI);
		assertEquals(1e-9, new iniFile(file).getBigMat("P").get(1, 0), 1e-22);
	}
}
