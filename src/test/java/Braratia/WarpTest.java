package Braratia;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;

import org.junit.Test;

public class WarpTest
{
	/** Four corners of a square and its centre, far from the origin, and where they go. */
	static Point2D.Float[] src = {new Point2D.Float(20, 60), new Point2D.Float(80, 60), new Point2D.Float(80, 110),
			new Point2D.Float(20, 110), new Point2D.Float(50, 85)};
	static Point2D.Float[] dst = {new Point2D.Float(25, 55), new Point2D.Float(85, 62), new Point2D.Float(78, 115),
			new Point2D.Float(18, 105), new Point2D.Float(56, 80)};

	static void assertCarried(Warp w, float tol)
	{
		assertTrue(w.interpolate(src.length, src, dst, false));
		for (int i = 0; i < src.length; i++)
		{
			float[] u = w.get((int) src[i].x, (int) src[i].y);
			assertEquals(dst[i].x, u[0], tol);
			assertEquals(dst[i].y, u[1], tol);
		}
	}

	@Test
	public void linearWarpCarriesSourcePointsOntoDestination()
	{
		assertCarried(new LinearWarp(100, 130, 100, 130, true), 1.0f);
	}

	@Test
	public void multiscaleWarpCarriesSourcePointsOntoDestination()
	{
		MultiscaleWarp w = new MultiscaleWarp(100, 130);
		assertCarried(w, 1e-4f);
		// between the points the field is filled smoothly: the centre of the left edge lies between
		// where its two corners went
		float[] u = w.get(20, 85);
		assertTrue(u[0] > 17 && u[0] < 26 && u[1] > 55 && u[1] < 115);
	}

	/** Re-fitting the same MultiscaleWarpRB gives the same warp as the first fit. */
	@Test
	public void multiscaleWarpRBRefitsTheSame()
	{
		MultiscaleWarpRB w = new MultiscaleWarpRB(100, 130);
		assertCarried(w, 0.5f);
		float[] first = w.get(5, 10);
		assertCarried(w, 0.5f);
		assertArrayEquals(first, w.get(5, 10), 1e-3f);
	}

	/** A position just left of the image takes the border pixel. */
	@Test
	public void sampleJustOutsideTakesTheBorder()
	{
		int[] pix = {0x646464, 0xc8c8c8, 0x646464, 0xc8c8c8};
		assertEquals(100, Warp.sample(pix, 2, 2, -0.5f, 0).getRed());
	}

	/** The triangulation that LinearWarp rests on encloses points far from y=0 too. */
	@Test
	public void triangulatesFarFromOrigin()
	{
		Point2D.Float[] p = new Point2D.Float[src.length];
		for (int i = 0; i < p.length; i++)
			p[i] = new Point2D.Float(src[i].x, src[i].y + 300);
		assertNotNull(new TessGen().delaunay(p, p.length, 20, 80, 360, 410));
	}
}
