package Braratia;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/** A w x h area that shows one image, unscaled at the top left (BraraTiaApp's example pictures). */
public class ImagePanel extends Canvas
{
	Image image;
	int w, h;

	public ImagePanel(int w, int h, Image image)
	{
		this.w = w;
		this.h = h;
		this.image = image;
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(w, h);
	}

	public void paint(Graphics g)
	{
		if (image != null)
			g.drawImage(image, 0, 0, this);
	}

	public void setImage(Image image)
	{
		this.image = image;
		repaint();
	}
}
