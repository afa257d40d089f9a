package Braratia.psychomorph;

import Braratia.FloatImage;
import Braratia.Template;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A panel that shows an image, or three float channels, with a template drawn over it, both
 * zoomed to fit the panel. A mouse press picks the template point nearest to it and a drag moves
 * that point.
 */
public class ImageZoomPanel extends JPanel
{
	Image image;
	FloatImage[] fimg;
	Template template;
	int displayState = 0;
	int[] normPoints = { 0, 1 };
	/** The template point being dragged, or -1. */
	int dragged = -1;

	public ImageZoomPanel()
	{
		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				dragged = -1;
				double zoom = getZoom(), best = Double.MAX_VALUE;
				for (int i = 0; template != null && i < template.size(); i++)
				{
					double d = template.getPoint(i).distance(e.getX() / zoom, e.getY() / zoom);
					if (d < best)
					{
						best = d;
						dragged = i;
					}
				}
			}

			public void mouseDragged(MouseEvent e)
			{
				if (dragged < 0 || template == null)
					return;
				double zoom = getZoom();
				template.getPoint(dragged).setLocation(e.getX() / zoom, e.getY() / zoom);
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** The scale from image to panel: the image fits the panel, 1 without an image. */
	double getZoom()
	{
		return image == null ? 1 : Math.min((double) getWidth() / image.getWidth(this), (double) getHeight() / image.getHeight(this));
	}

	public void setImage(BufferedImage bimg)
	{
		image = bimg;
		fimg = null;
		setPreferredSize(new Dimension(bimg.getWidth(), bimg.getHeight()));
		repaint();
	}

	/** Shows the red, green and blue channels; the panel stays in float mode until a BufferedImage is set. */
	public void setImage(FloatImage[] rgb)
	{
		setImage(FloatImage.reconvertImage(rgb[0], rgb[1], rgb[2]));
		fimg = rgb;
	}

	public Image getImage()
	{
		return image;
	}

	public boolean inFloatMode()
	{
		return fimg != null;
	}

	/** The channels shown: those set in float mode, else the image's red, green and blue (null without an image). */
	public FloatImage[] getFloatImage()
	{
		if (fimg != null || image == null)
			return fimg;
		FloatImage[] rgb = { new FloatImage(), new FloatImage(), new FloatImage() };
		FloatImage.convertImage(image, rgb[0], rgb[1], rgb[2], this);
		return rgb;
	}

	public void setTemplate(Template tem)
	{
		template = tem;
		repaint();
	}

	public Template getTemplate()
	{
		return template;
	}

	/** 0 draws the template over the image, any other state the image alone. */
	public void setDisplayState(int state)
	{
		displayState = state;
		repaint();
	}

	/** The two template points that normalisation puts in place (see Template.average). */
	public int[] getNormPoints()
	{
		return normPoints;
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		if (image != null)
		{
			double zoom = getZoom();
			g2.scale(zoom, zoom);
			g2.drawImage(image, 0, 0, this);
		}
		if (template != null && displayState == 0)
		{
			g2.setColor(Color.green);
			template.draw(g2, 0, 0);
		}
		g2.dispose();
	}
}
