/*
 * Checks how IO turns an image and a template into a textured mesh, on a 40 x 30 image that is red
 * above and blue below with four template points. It sets the image before the template, then
 * checks the first four vertices against the points, the triangle cover, and the float texture
 * from IO.toFloatImage.
 */
package Braratia.glmorph;

import static org.junit.Assert.*;

import Braratia.Template;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;

import org.junit.Test;

public class IOTest
{
	@Test
	public void meshHoldsTheTemplatePointsAndTilesTheImage()
	{
		// 40 x 30, red above blue
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 40, 15);
		g.setColor(Color.blue);
		g.fillRect(0, 15, 40, 15);
		g.dispose();
		Template t = new Template();
		float[][] p = { { 10, 8 }, { 30, 8 }, { 20, 15 }, { 20, 24 } };
		for (float[] q : p)
			t.addPoint(q[0], q[1]);

		IO io = new IO(null);
		io.setImage(img);
		io.setTemplate(t);

		// The four template points come first, followed by 24 further mesh vertices.
		assertEquals(4 + 24, io.numVertex);
		for (int i = 0; i < 4; i++)
		{
			// y flipped, texture 0..1 over the image, vertices about its centre
			assertEquals(p[i][0] / 39, io.textureX[i], 1e-6);
			assertEquals((29 - p[i][1]) / 29, io.textureY[i], 1e-6);
			// Point (10, 8) gives texture x 10 / 39, texture y 21 / 29, vertex x 10 - 19 = -9 and
			// vertex y 29 - 8 - 14 = 7.
			assertEquals(p[i][0] - 19, io.vertexX[i], 1e-6);
			assertEquals(29 - p[i][1] - 14, io.vertexY[i], 1e-6);
		}
		// the triangles use every template point and cover the image once
		boolean[] used = new boolean[io.numVertex];
		double area = 0;
		for (int c = 0; c < io.numTriangles; c++)
		{
			int[] v = io.triangles[c];
			for (int k = 0; k < 3; k++)
				used[v[k]] = true;
			// Half the absolute cross product of two edges is the triangle's area.
			area += Math.abs((io.vertexX[v[1]] - io.vertexX[v[0]]) * (io.vertexY[v[2]] - io.vertexY[v[0]])
					- (io.vertexX[v[2]] - io.vertexX[v[0]]) * (io.vertexY[v[1]] - io.vertexY[v[0]])) / 2;
		}
		for (int i = 0; i < 4; i++)
			assertTrue(used[i]);
		// The pixel centres span 39 by 29, so a cover with no gaps or overlaps adds up to exactly
		// that.
		assertEquals(39 * 29, area, 1e-3);

		// the 512 x 512 texture starts with the image's bottom row
		FloatBuffer tex = IO.toFloatImage(io.bpicture);
		assertEquals(512 * 512 * 3, tex.remaining());
		// Texel 0 is pure blue because the bottom rows of the image are blue.
		assertArrayEquals(new float[] { 0, 0, 1 }, new float[] { tex.get(0), tex.get(1), tex.get(2) }, 1e-6f);
		assertEquals(1, tex.get(tex.limit() - 3), 1e-6);
	}
}
