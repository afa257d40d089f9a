package Braratia.glmorph;

import static org.junit.Assert.*;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.GraphicsEnvironment;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Assume;
import org.junit.Test;

public class HardwareMorphTest
{
	@Test
	public void runSweepsFromTheFirstFaceToTheSecond() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// dark grey face with its spot at (32, 32), light grey face with it at (42, 32)
		HardwareMorph morph = new HardwareMorph();
		morph.setData(GLTestData.spot(60, 32, 32), GLTestData.template(32, 32), GLTestData.spot(200, 42, 32),
				GLTestData.template(42, 32));
		// the middle row of every frame drawn, read after the morph has drawn it
		List<int[]> rows = new ArrayList<int[]>();
		GLCanvas canvas = (GLCanvas) morph.getComponent(0);
		canvas.addGLEventListener(new GLEventListener()
		{
			public void display(GLAutoDrawable d)
			{
				int w = d.getSurfaceWidth();
				ByteBuffer b = ByteBuffer.allocate(w * 4);
				d.getGL().glReadPixels(0, d.getSurfaceHeight() / 2, w, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, b);
				int[] row = new int[w];
				for (int i = 0; i < w; i++)
					row[i] = b.get(4 * i) & 255;
				rows.add(row);
			}

			public void init(GLAutoDrawable d)
			{
			}

			public void reshape(GLAutoDrawable d, int x, int y, int w, int h)
			{
			}

			public void dispose(GLAutoDrawable d)
			{
			}
		});
		JFrame f = new JFrame();
		try
		{
			f.add(morph);
			f.setSize(200, 150);
			f.setVisible(true);
			for (int i = 0; i < 100 && !canvas.isRealized(); i++)
				Thread.sleep(50);
			rows.clear();
			morph.run();
			int[] first = rows.get(0), last = rows.get(rows.size() - 1);
			int mid = first.length / 2, x0 = GLTestData.darkest(first);
			assertEquals(mid, x0, 3);
			assertEquals(60, first[mid - 12], 8);
			assertTrue(first[x0] < 30);
			// the spot has moved with the mesh and the second face's grey has come in
			assertEquals(x0 + 10, GLTestData.darkest(last), 1);
			assertEquals(200, last[mid - 12], 8);

			// the first face alone, on the second face's shape
			morph.setShowRightImage(false);
			canvas.display();
			int[] left = rows.get(rows.size() - 1);
			assertTrue(GLTestData.darkest(left) > x0 + 4);
			assertEquals(60, left[mid - 12], 8);
		} finally
		{
			f.dispose();
		}
	}
}
