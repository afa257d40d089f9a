package Braratia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Shows an image unscaled at the top left. When editable, the user clicks the left eye, the right
 * eye and then the mouth (further clicks start again at the left eye); getPoints gives them in
 * image pixels, placed at 3/8 and 5/8 of the width and 3/4 down until clicked.
 */
public class AveragerPanel extends JPanel
{
	Image image;
	boolean editable = false;
	Point[] points = new Point[3];
	int next = 0;

	public AveragerPanel()
	{
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (!editable)
					return;
				points[next] = e.getPoint();
				next = (next + 1) % 3;
				repaint();
			}
		});
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (image == null)
			return;
		g.drawImage(image, 0, 0, this);
		if (editable)
		{
			g.setColor(Color.green);
			for (int i = 0; i < 3; i++)
				g.drawOval(points[i].x - 6, points[i].y - 6, 12, 12);
		}
	}

	public void setImage(Image image)
	{
		this.image = image;
		if (image != null)
		{
			int w = image.getWidth(this), h = image.getHeight(this);
			points = new Point[] { new Point(3 * w / 8, h / 2), new Point(5 * w / 8, h / 2), new Point(w / 2, 3 * h / 4) };
			next = 0;
		}
		repaint();
	}

	public Image getImage()
	{
		return image;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
		repaint();
	}

	public Point[] getPoints()
	{
		return points;
	}
}
