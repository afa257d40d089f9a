package Braratia.glmorph;

import Braratia.DelaunayTriangle;
import Braratia.Template;
import Braratia.TessGen;
import Braratia.Transformer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;

/**
 * The mesh and texture of one image for the OpenGL morphs. setImage scales the image into the
 * 512 x 512 texture bpicture; setTemplate takes the template points (y flipped, as OpenGL counts
 * up from the bottom) and 24 points on the image border, triangulates them, and gives each point
 * its texture coordinate (0..1 over the image) and its vertex (pixels from the image centre).
 * Call setImage first.
 */
public class IO
{
	static final int TEXTURE_SIZE = 512;

	Component owner; // observes the image while it is read
	BufferedImage bpicture;
	int pictureWidth, pictureHeight;
	Template temp;
	float[] vertexX, vertexY, textureX, textureY;
	int numVertex;
	int[][] triangles;
	int numTriangles;

	public IO(Component owner)
	{
		this.owner = owner;
	}

	public void setImage(Image image)
	{
		BufferedImage img = Transformer.ImageToBufferedImage(image, owner);
		pictureWidth = img.getWidth();
		pictureHeight = img.getHeight();
		bpicture = new BufferedImage(TEXTURE_SIZE, TEXTURE_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics g = bpicture.getGraphics();
		g.drawImage(img, 0, 0, TEXTURE_SIZE, TEXTURE_SIZE, null);
		g.dispose();
	}

	public void setTemplate(Template template)
	{
		temp = template;
		int w = pictureWidth, h = pictureHeight, n = template.size();
		numVertex = n + 24;
		Point2D.Float[] p = new Point2D.Float[numVertex];
		for (int i = 0; i < n; i++)
			p[i] = new Point2D.Float(template.getPoint(i).x, h - template.getPoint(i).y - 1);
		// Six points a side; the left side's first is the corner that the others miss
		for (int i = 0; i < 6; i++)
		{
			p[n + i] = new Point2D.Float(i * (w / 6), 0);
			p[n + i + 6] = new Point2D.Float(i * (w / 6), h - 1);
			p[n + i + 12] = (i == 0) ? new Point2D.Float(w - 1, h - 1) : new Point2D.Float(0, i * (h / 6));
			p[n + i + 18] = new Point2D.Float(w - 1, i * (h / 6));
		}

		// Slot 0 of the triangulation is its null triangle and -1 ends the list
		DelaunayTriangle[] dt = new TessGen().delaunay(p, numVertex, 0, w - 1, 0, h - 1);
		triangles = new int[dt.length][3];
		numTriangles = 0;
		for (int i = 1; i < dt.length && dt[i].v[0] != -1; i++)
			triangles[numTriangles++] = dt[i].v;

		vertexX = new float[numVertex];
		vertexY = new float[numVertex];
		textureX = new float[numVertex];
		textureY = new float[numVertex];
		for (int i = 0; i < numVertex; i++)
		{
			textureX[i] = p[i].x / (w - 1);
			textureY[i] = p[i].y / (h - 1);
			vertexX[i] = p[i].x - (w - 1) / 2;
			vertexY[i] = p[i].y - (h - 1) / 2;
		}
	}

	/** The image's RGB as floats 0..1, bottom row first, as glTexImage2D takes it. */
	static FloatBuffer toFloatImage(BufferedImage img)
	{
		int w = img.getWidth(), h = img.getHeight();
		FloatBuffer buf = FloatBuffer.allocate(w * h * 3);
		for (int y = h - 1; y >= 0; y--)
		{
			for (int x = 0; x < w; x++)
			{
				int rgb = img.getRGB(x, y);
				buf.put(((rgb >> 16) & 255) / 255f).put(((rgb >> 8) & 255) / 255f).put((rgb & 255) / 255f);
			}
		}
		buf.rewind();
		return buf;
	}
}
