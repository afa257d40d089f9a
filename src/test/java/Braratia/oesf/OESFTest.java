/*
 * Checks OESF.filter on a random 8 by 4 image against a direct circular correlation. The spectrum
 * passed in is the conjugated FFT of a random kernel.
 */
package Braratia.oesf;

import static org.junit.Assert.*;

import Braratia.Complex;
import Braratia.FloatImage;

import java.util.Random;

import org.junit.Test;

public class OESFTest
{
	/** With H the conjugate spectrum of k, filter gives the circular correlation of the image with k. */
	@Test
	public void filterMatchesDirectCorrelation()
	{
		int w = 8, h = 4;
		int[] dims = { w, h };
		Random r = new Random(3);
		FloatImage img = new FloatImage(w, h), k = new FloatImage(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				img.set_nocheck(x, y, r.nextFloat());
				k.set_nocheck(x, y, r.nextFloat());
			}
		Complex[] H = Complex.fftNd(OESF.convert(k), dims, false);
		for (int i = 0; i < H.length; i++)
			H[i] = H[i].conjugate();
		FloatImage out = OESF.filter(img, H, dims);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				// The indices wrap modulo w and h, so at x = 7 and u = 2 the sum reads column 1.
				double sum = 0;
				for (int v = 0; v < h; v++)
					for (int u = 0; u < w; u++)
						sum += img.get_nocheck((x + u) % w, (y + v) % h) * k.get_nocheck(u, v);
				assertEquals(sum, out.get_nocheck(x, y), 1e-4);
			}
	}
}
