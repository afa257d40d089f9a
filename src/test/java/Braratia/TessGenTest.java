package Braratia;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;

import org.junit.Test;

public class TessGenTest
{
	/** A square with its centre splits into four triangles, each using the centre. */
	@Test
	public void squareWithCentre()
	{
		Point2D.Float[] p = {new Point2D.Float(0, 0), new Point2D.Float(10, 0), new Point2D.Float(10, 10),
				new Point2D.Float(0, 10), new Point2D.Float(5, 5)};
		DelaunayTriangle[] t = new TessGen().delaunay(p, 5, 0, 10, 0, 10);
		int live = 0;
		for (int i = 1; i < t.length; i++)
		{
			int[] v = t[i].v;
			if (v[0] + v[1] + v[2] <= 0)
				continue;
			live++;
			assertTrue(v[0] == 4 || v[1] == 4 || v[2] == 4);
			for (int k : v)
				assertTrue(k >= 0 && k < 5);
		}
		assertEquals(4, live);
	}

	/**
	 * A point just inside the bottom edge makes a thin triangle with the two bottom corners, whose
	 * circumcircle is huge; it must survive stripping the enclosing triangle, so the five points
	 * give four triangles.
	 */
	@Test
	public void nearlyCollinearEdgeKeepsItsThinTriangle()
	{
		Point2D.Float[] p = {new Point2D.Float(0, 0), new Point2D.Float(10, 0), new Point2D.Float(0, 10),
				new Point2D.Float(5, 9.9f), new Point2D.Float(10, 10)};
		DelaunayTriangle[] t = new TessGen().delaunay(p, 5, 0, 10, 0, 10);
		int live = 0;
		for (int i = 1; i < t.length; i++)
			if (t[i].v[0] + t[i].v[1] + t[i].v[2] > 0)
				live++;
		assertEquals(4, live);
	}
}
