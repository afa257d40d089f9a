package Braratia.glmorph;

import Braratia.Template;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/** 64 x 64 test faces: one grey with a black 8 x 8 spot, and templates of the corners and a point. */
class GLTestData
{
	static BufferedImage spot(int grey, int x, int y)
	{
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(grey, grey, grey));
		g.fillRect(0, 0, 64, 64);
		g.setColor(Color.black);
		g.fillRect(x - 4, y - 4, 8, 8);
		g.dispose();
		return img;
	}

	static Template template(float x, float y)
	{
		Template t = new Template();
		t.addPoint(8, 8);
		t.addPoint(56, 8);
		t.addPoint(56, 56);
		t.addPoint(8, 56);
		t.addPoint(x, y);
		return t;
	}

	/* The column of the darkest pixel in a row of red values, within the 64 pixels about its middle (the image) */
	static int darkest(int[] row)
	{
		int best = row.length / 2 - 28;
		for (int i = best; i < row.length / 2 + 28; i++)
			if (row[i] < row[best])
				best = i;
		return best;
	}
}
