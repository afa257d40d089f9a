/*
 * Shows an image and lets the user mark it with the mouse, in one of two modes chosen by stage.
 * The mouse listener writes the shared point fields and repaints, and paint draws the current
 * stage's overlay from those same fields. Callers pick the mode with setStage and read or place
 * the points through the getters and setters. With any stage other than -1 or 0, presses are
 * ignored and only the image is drawn.
 */
package Braratia;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * The image BraraTiaApp works on, drawn unscaled at the top left. In stage -1 a drag sets the crop
 * rectangle (its size is negative when dragged up or left); in stage 0 a drag moves the eye circle
 * or the mouth oval nearest to the press. Positions are in image pixels.
 */
public class ImageArea extends Canvas
{
	Image image;
	int w, h;
	int stage = -1;
	Point2D.Float cropStart = new Point2D.Float(), cropSize = new Point2D.Float();
	Point2D.Float leftEye = new Point2D.Float(), rightEye = new Point2D.Float(), mouth = new Point2D.Float();
	/**
	 * The eye or mouth point a stage 0 press picked; later drags move it in place, so a point a
	 * caller got from a getter follows the drag.
	 */
	Point2D.Float dragged;

	public ImageArea(int w, int h, Image image)
	{
		this.w = w;
		this.h = h;
		this.image = image;
		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (stage == -1)
				{
					cropStart = new Point2D.Float(e.getX(), e.getY());
					cropSize = new Point2D.Float(0, 0);
				} else if (stage == 0)
				{
					// Strict comparisons give ties to the left eye, then to the right eye.
					dragged = leftEye;
					if (rightEye.distance(e.getX(), e.getY()) < dragged.distance(e.getX(), e.getY()))
						dragged = rightEye;
					if (mouth.distance(e.getX(), e.getY()) < dragged.distance(e.getX(), e.getY()))
						dragged = mouth;
				}
				// A press counts as a drag, so a click alone moves the point or starts an empty
				// crop.
				mouseDragged(e);
			}

			public void mouseDragged(MouseEvent e)
			{
				if (stage == -1)
					cropSize = new Point2D.Float(e.getX() - cropStart.x, e.getY() - cropStart.y);
				else if (stage == 0)
					dragged.setLocation(e.getX(), e.getY());
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(w, h);
	}

	public void paint(Graphics g)
	{
		if (image != null)
			g.drawImage(image, 0, 0, this);
		if (stage == -1)
		{
			g.setColor(Color.red);
			// A start of (50,40) and a size of (-30,10) draw a 30 x 10 box at (20,40).
			g.drawRect((int) Math.min(cropStart.x, cropStart.x + cropSize.x), (int) Math.min(cropStart.y, cropStart.y + cropSize.y),
					(int) Math.abs(cropSize.x), (int) Math.abs(cropSize.y));
		} else if (stage == 0)
		{
			g.setColor(Color.green);
			g.drawOval((int) leftEye.x - 8, (int) leftEye.y - 8, 16, 16);
			g.drawOval((int) rightEye.x - 8, (int) rightEye.y - 8, 16, 16);
			g.drawOval((int) mouth.x - 20, (int) mouth.y - 8, 40, 16);
		}
	}

	public void setImage(Image image)
	{
		this.image = image;
		repaint();
	}

	public void setStage(int stage)
	{
		this.stage = stage;
		repaint();
	}

	public Point2D.Float getCropStart()
	{
		return cropStart;
	}

	public void setCropStart(Point2D.Float p)
	{
		cropStart = p;
	}

	public Point2D.Float getCropSize()
	{
		return cropSize;
	}

	public void setCropSize(Point2D.Float p)
	{
		cropSize = p;
	}

	public Point2D.Float getLeftEye()
	{
		return leftEye;
	}

	public void setLeftEye(Point2D.Float p)
	{
		leftEye = p;
	}

	public Point2D.Float getRightEye()
	{
		return rightEye;
	}

	public void setRightEye(Point2D.Float p)
	{
		rightEye = p;
	}

	public Point2D.Float getMouth()
	{
		return mouth;
	}

	public void setMouth(Point2D.Float p)
	{
		mouth = p;
	}
}
