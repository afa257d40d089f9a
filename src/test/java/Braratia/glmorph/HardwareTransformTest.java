package Braratia.glmorph;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.Assume;
import org.junit.Test;

public class HardwareTransformTest
{
	/* Red values of the middle row */
	static int[] row(BufferedImage img)
	{
		int[] r = new int[img.getWidth()];
		for (int i = 0; i < r.length; i++)
			r[i] = (img.getRGB(i, img.getHeight() / 2) >> 16) & 255;
		return r;
	}

	@Test
	public void mouseMovesTheSubjectAlongTheLeftToRightDifference() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// subject: grey 128 with its spot at (32, 32); left to right moves the spot 10 right and adds grey
		HardwareTransform morph = new HardwareTransform(200, 150);
		morph.setData(GLTestData.spot(128, 32, 32), GLTestData.template(32, 32), GLTestData.spot(64, 32, 32),
				GLTestData.template(32, 32), GLTestData.spot(96, 42, 32), GLTestData.template(42, 32), 0, 1);
		JFrame f = new JFrame();
		try
		{
			f.add(morph);
			f.setSize(200, 150);
			f.setVisible(true);
			// until the window is up and the subject drawn
			for (int i = 0; i < 100; i++)
			{
				BufferedImage a = morph.grab();
				if (a != null && row(a)[a.getWidth() / 2 - 12] > 0)
					break;
				Thread.sleep(50);
			}
			morph.mouseMoved(new MouseEvent(morph, MouseEvent.MOUSE_MOVED, 0, 0, 0, 75, 0, false));
			int[] start = row(morph.grab());
			int mid = start.length / 2, x0 = GLTestData.darkest(start);
			assertEquals(mid, x0, 3);
			assertEquals(128, start[mid - 12], 8);
			assertTrue(start[x0] < 30);

			morph.mouseMoved(new MouseEvent(morph, MouseEvent.MOUSE_MOVED, 0, 0, morph.getWidth(), 75, 0, false));
			int[] end = row(morph.grab());
			// the rigid fit of the right template onto the subject takes back a fifth of the move; the
			// grey added is not checked exactly, as some drivers accumulate in linear light
			assertEquals(x0 + 8, GLTestData.darkest(end), 2);
			assertTrue(end[mid - 12] > 128 + 10);
		} finally
		{
			f.dispose();
		}
	}
}
