package Braratia;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;

public class TransformerTest
{
	/** A face: four corners and a centre point at (cx,30), marked by a black dot on colour bg. */
	static Template tem(int cx)
	{
		Template t = new Template();
		t.addPoint(10, 10);
		t.addPoint(50, 10);
		t.addPoint(50, 50);
		t.addPoint(10, 50);
		t.addPoint(cx, 30);
		return t;
	}

	static BufferedImage face(int cx, int bg)
	{
		BufferedImage b = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 60; x++)
				b.setRGB(x, y, Math.abs(x - cx) <= 1 && Math.abs(y - 30) <= 1 ? 0 : bg);
		return b;
	}

	static int rgb(Image img, int x, int y)
	{
		return Transformer.ImageToBufferedImage(img, null).getRGB(x, y) & 0xffffff;
	}

	@Test
	public void averageOfTwoFaces()
	{
		Template av = new Template();
		Image img = Transformer.averageImages(new Image[] {face(25, 0xc80000), face(35, 0x0000c8)},
				new Template[] {tem(25), tem(35)}, av, 60, 60, null, true);
		assertEquals(30, av.getPoint(4).x, 1e-4);
		// both dots land on the average centre; elsewhere the colours mix
		assertEquals(0, rgb(img, 30, 30));
		assertEquals(0x640064, rgb(img, 30, 45));
	}

	@Test
	public void transformCarriesLeftToRightDifference()
	{
		Template out = new Template();
		Image img = Transformer.transform(tem(25), tem(30), tem(40), out, face(25, 0x646464), face(30, 0x646464),
				face(40, 0x826464), 1.0, null, false);
		assertEquals(35, out.getPoint(4).x, 1e-4);
		assertEquals(10, out.getPoint(0).x, 1e-4);
		// the subject's dot moves with the shape, and the rest takes on the colour difference
		assertEquals(0, rgb(img, 35, 30));
		assertEquals(0x826464, rgb(img, 25, 30));
	}

	@Test
	public void morphStartsAtAAndEndsAtB()
	{
		BufferedImage a = face(25, 0xc80000), b = face(35, 0x0000c8);
		Vector<Image> frames = Transformer.morph(a, tem(25), b, tem(35), 5, null);
		assertEquals(5, frames.size());
		for (int y = 0; y < 60; y += 3)
			for (int x = 0; x < 60; x += 3)
			{
				assertEquals(a.getRGB(x, y) & 0xffffff, rgb(frames.get(0), x, y));
				assertEquals(b.getRGB(x, y) & 0xffffff, rgb(frames.get(4), x, y));
			}
		assertEquals(0, rgb(frames.get(2), 30, 30));
	}
}
