/*
 * Checks the complex FFT class through its main printout and through the transform of an impulse.
 * The helper run swaps System.out for a buffer while a main runs, and restores it in finally even
 * if main throws.
 */
package Braratia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ComplexTest
{
	/** Runs a main and returns what it printed. */
	public static String run(Runnable main)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try
		{
			main.run();
		}
		finally
		{
			System.setOut(old);
		}
		return out.toString();
	}

	/** J1: the 8x8 inverse printed by main equals the original it printed. */
	@Test
	public void mainPrintsTransformAndInverse()
	{
		String out = run(() -> Complex.main(new String[0]));
		// Skips the 8 letters of "Original"; the text up to "FFT" is the printed input grid.
		String original = out.substring(out.indexOf("Original") + 8, out.indexOf("FFT"));
		String inverse = out.substring(out.indexOf("IFFT") + 4);
		assertEquals(8, original.trim().split("\n").length);
		// -0.00 and 0.00 are counted as equal, since a tiny rounding residue can print either way.
		assertEquals(original.trim().replace("-0.00", "0.00"), inverse.trim().replace("-0.00", "0.00"));
	}

	@Test
	public void fftOfImpulseIsFlat()
	{
		Complex[] data = new Complex[8];
		for (int i = 0; i < 8; i++)
			data[i] = new Complex(i == 0 ? 1 : 0, 0);
		// Sizes 4 and 2 cover all 8 values, and an impulse at index 0 transforms to 1 at every
		// frequency.
		Complex[] fft = Complex.fftNd(data, new int[] {4, 2}, false);
		for (Complex c : fft)
		{
			assertEquals(1, c.x, 1e-9);
			assertEquals(0, c.y, 1e-9);
		}
	}
}
