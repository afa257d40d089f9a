/*
 * Checks the face applet's start-up guard and the mouse handling of its image area. The helper
 * drag sends a button-1 press and then a drag to a component. The area treats this as a crop or as
 * moving a mark, depending on its stage.
 */
package Braratia;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class BraraTiaAppTest
{
	@Test
	public void initStopsFromAHostItDoesNotKnow() throws Exception
	{
		int[] asked = new int[1];
		URL here = new URL("http://127.0.0.1:8080/");
		BraraTiaApp app = new BraraTiaApp();
		app.setStub(KnockedUpAppletTest.host(new HashMap<String, String>(), here, here, new ArrayList<String>(), asked));
		app.init();
		assertEquals(0, asked[0]);
		assertNull(app.subjectTemplate);
		assertNull(app.imageArea);
		assertEquals(0, app.getComponentCount());
	}

	static void drag(Component c, int x0, int y0, int x1, int y1)
	{
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void imageAreaCropAndMarks()
	{
		ImageArea area = new ImageArea(480, 480, null);
		// stage -1: a drag up and left gives a negative size from the press
		drag(area, 190, 180, 20, 30);
		assertEquals(new Point2D.Float(190, 180), area.getCropStart());
		assertEquals(new Point2D.Float(-170, -150), area.getCropSize());
		// stage 0: a drag moves the mark nearest to the press, only that one
		area.setStage(0);
		area.setLeftEye(new Point2D.Float(75, 100));
		area.setRightEye(new Point2D.Float(125, 100));
		area.setMouth(new Point2D.Float(100, 150));
		// The press at (120, 104) is nearest the right eye at (125, 100), so only that eye follows
		// to (133, 80); the next press at (98, 140) is nearest the mouth.
		drag(area, 120, 104, 133, 80);
		drag(area, 98, 140, 100, 142);
		assertEquals(new Point2D.Float(75, 100), area.getLeftEye());
		assertEquals(new Point2D.Float(133, 80), area.getRightEye());
		assertEquals(new Point2D.Float(100, 142), area.getMouth());
		// stage 6: nothing moves
		area.setStage(6);
		drag(area, 75, 100, 10, 10);
		assertEquals(new Point2D.Float(75, 100), area.getLeftEye());
	}
}
