package Braratia.glmorph;

import Braratia.Template;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Panel;

/**
 * The keyframe morph between two faces, the sibling of HardwareTransform. At alpha each mesh
 * point lies at (1 - alpha) of the first face's point plus alpha of the second's, and the two
 * images, each mapped onto that mesh, are added with weights 1 - alpha and alpha (one shown
 * alone is drawn whole). The images are drawn at pixel size about the centre; the templates must
 * list corresponding points in the same order. run() sweeps alpha from 0 to 1.
 */
public class HardwareMorph extends Panel implements GLEventListener, Runnable
{
	private static final long serialVersionUID = 1L;

	private GLCanvas canvas;
	private IO[] images = new IO[2]; // first and second face
	private int[] texIDs = new int[2];
	private float alpha = 0;
	private boolean showLeft = true, showRight = true, showTriangulation = false;
	// set true if data changed and the textures need to be uploaded
	private boolean dataChanged = false;

	public HardwareMorph()
	{
		canvas = new GLCanvas(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
		canvas.addGLEventListener(this);
		setLayout(new BorderLayout());
		add(canvas);
	}

	public void setData(Image leftImage, Template leftTemplate, Image rightImage, Template rightTemplate)
	{
		IO left = new IO(this), right = new IO(this);
		left.setImage(leftImage);
		left.setTemplate(leftTemplate);
		right.setImage(rightImage);
		right.setTemplate(rightTemplate);
		images = new IO[] { left, right };
		alpha = 0;
		dataChanged = true;
		canvas.repaint();
	}

	public void setShowLeftImage(boolean show)
	{
		showLeft = show;
		canvas.repaint();
	}

	public void setShowRightImage(boolean show)
	{
		showRight = show;
		canvas.repaint();
	}

	public void setShowTriangulation(boolean show)
	{
		showTriangulation = show;
		canvas.repaint();
	}

	public void init(GLAutoDrawable drawable)
	{
		GL2 gl = drawable.getGL().getGL2();
		gl.glClearColor(0, 0, 0, 1);
		gl.glGenTextures(2, texIDs, 0);
		// a new context has no textures yet
		dataChanged = true;
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
	{
		GL2 gl = drawable.getGL().getGL2();
		// One unit is one pixel, with the origin at the centre of the window
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrtho(-width / 2, width / 2, -height / 2, height / 2, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	public void display(GLAutoDrawable drawable)
	{
		GL2 gl = drawable.getGL().getGL2();
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		if (images[0] == null)
			return;
		if (dataChanged)
		{
			for (int i = 0; i < 2; i++)
			{
				gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[i]);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
				gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, IO.TEXTURE_SIZE, IO.TEXTURE_SIZE, 0, GL.GL_RGB,
						GL.GL_FLOAT, IO.toFloatImage(images[i].bpicture));
			}
			dataChanged = false;
		}

		// The in-between mesh
		IO a = images[0], b = images[1];
		float[] x = new float[a.numVertex], y = new float[a.numVertex];
		for (int i = 0; i < a.numVertex; i++)
		{
			x[i] = (1 - alpha) * a.vertexX[i] + alpha * b.vertexX[i];
			y[i] = (1 - alpha) * a.vertexY[i] + alpha * b.vertexY[i];
		}

		// Each image is added to the black frame at its weight
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
		for (int k = 0; k < 2; k++)
		{
			if (!(k == 0 ? showLeft : showRight))
				continue;
			float weight = (showLeft && showRight) ? (k == 0 ? 1 - alpha : alpha) : 1;
			gl.glColor4f(1, 1, 1, weight);
			gl.glBindTexture(GL.GL_TEXTURE_2D, texIDs[k]);
			gl.glBegin(GL.GL_TRIANGLES);
			for (int c = 0; c < a.numTriangles; c++)
			{
				for (int p = 0; p < 3; p++)
				{
					int t = a.triangles[c][p];
					gl.glTexCoord2f(images[k].textureX[t], images[k].textureY[t]);
					gl.glVertex2f(x[t], y[t]);
				}
			}
			gl.glEnd();
		}
		gl.glDisable(GL.GL_BLEND);
		gl.glDisable(GL.GL_TEXTURE_2D);

		if (showTriangulation)
		{
			gl.glColor3f(0, 1, 0);
			for (int c = 0; c < a.numTriangles; c++)
			{
				gl.glBegin(GL.GL_LINE_LOOP);
				for (int p = 0; p < 3; p++)
					gl.glVertex2f(x[a.triangles[c][p]], y[a.triangles[c][p]]);
				gl.glEnd();
			}
		}
	}

	public void dispose(GLAutoDrawable drawable)
	{
	}

	/** Sweeps the morph from the first face to the second. */
	@Override
	public void run()
	{
		for (int i = 0; i <= 50; i++)
		{
			alpha = i / 50f;
			canvas.display();
			try
			{
				Thread.sleep(40);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
