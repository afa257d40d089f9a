/*
 * Checks the float image class: one-dimensional convolution with mirrored borders, pyramid reduce
 * and expand, the .fimg file and stream formats, and running mean and mean-square updates. The
 * helper ramp fills each pixel with x + 10y, so values step by 1 along x and by 10 along y.
 */
package Braratia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FloatImageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static FloatImage ramp(int w, int h)
	{
		FloatImage f = new FloatImage(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				f.set(x, y, x + 10 * y);
		return f;
	}

	/** Taps weigh offsets (i-m)*step, and the border is mirrored without repeating the edge. */
	@Test
	public void convolveXIsCorrelationWithMirroredBorder()
	{
		FloatImage f = ramp(6, 2), out = new FloatImage();
		// At (3, 1) with step 1, the kernel (-1, 0, 1) gives 14 - 12 = 2. At (0, 0) the left
		// neighbour mirrors to x = 1, the same as the right, giving 0.
		f.convolve_x(out, new float[] {-1, 0, 1}, 1, 1);
		assertEquals(2, out.get(3, 1), 1e-6);
		assertEquals(0, out.get(0, 0), 1e-6);
		// Step 2 spaces the taps two pixels apart, so at x = 2 the result is 4 - 0 = 4.
		f.convolve_x(out, new float[] {-1, 0, 1}, 1, 2);
		assertEquals(4, out.get(2, 0), 1e-6);
		f.convolve_y(out, new float[] {-1, 0, 1}, 1, 1);
		// With only 2 rows, row 1's lower neighbour mirrors back to row 0, the same as its upper
		// one, so the result is 0.
		assertEquals(0, out.get(2, 1), 1e-6);
	}

	/** reduce halves rounding up, expand doubles, and both keep a flat level with their kernels. */
	@Test
	public void reduceAndExpandSizesKeepFlatLevel()
	{
		FloatImage f = new FloatImage(7, 5);
		for (int i = 0; i < f.getData().length; i++)
			f.getData()[i] = 3;
		FloatImage small = new FloatImage(), big = new FloatImage();
		// 7x5 halves, rounding up, to 4x3; the reduce taps sum to 1, so a flat level of 3 stays 3.
		small.reduce(f, new float[] {0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f}, 2);
		assertEquals(4, small.width);
		assertEquals(3, small.height);
		assertEquals(3, small.getMin(), 1e-5);
		// Each output of expand meets either taps 0.125 + 0.75 + 0.125 or taps 0.5 + 0.5, both
		// summing to 1, so the flat 3 survives while 4x3 grows to 8x6.
		small.expand(big, new float[] {0.125f, 0.5f, 0.75f, 0.5f, 0.125f}, 2);
		assertEquals(8, big.width);
		assertEquals(6, big.height);
		assertEquals(3, big.getMin(), 1e-5);
		assertEquals(3, big.getMax(), 1e-5);
	}

	/** The .fimg file and the stream form that .pyr files embed give back the same images. */
	@Test
	public void fimgRoundTrips() throws Exception
	{
		FloatImage f = ramp(5, 3), g = new FloatImage();
		File file = new File(tmp.getRoot(), "a.fimg");
		assertTrue(f.write(file.getPath()));
		assertTrue(g.read(file.getPath()));
		assertArrayEquals(f.getData(), g.getData(), 0);
		assertEquals(5, g.width);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each stream image carries its own size, so two images written back to back read back in
		// order.
		f.write(out);
		ramp(2, 2).write(out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		g.read(in);
		FloatImage h = new FloatImage();
		h.read(in);
		assertArrayEquals(f.getData(), g.getData(), 0);
		assertEquals(2, h.height);
		// A missing file yields false rather than an exception.
		assertFalse(g.read(new File(tmp.getRoot(), "missing.fimg").getPath()));
	}

	/** addToAverage(img, n) is the mean of n+1 images; n == 0 starts afresh at img's size. */
	@Test
	public void runningMeanAndMeanSquare()
	{
		FloatImage mean = new FloatImage(1, 1), sq = new FloatImage();
		float[] v = {1, 3, 8};
		// After three images, the mean is (1+3+8)/3 = 4 and the mean square is (1+9+64)/3 = 74/3;
		// the negated values give the same squares.
		for (int n = 0; n < v.length; n++)
		{
			FloatImage f = new FloatImage(2, 1, new float[] {v[n], -v[n]});
			mean.addToAverage(f, n);
			sq.addToVarianceSquared(f, n);
		}
		assertArrayEquals(new float[] {4, -4}, mean.getData(), 1e-5f);
		assertArrayEquals(new float[] {74 / 3f, 74 / 3f}, sq.getData(), 1e-4f);
	}
}
