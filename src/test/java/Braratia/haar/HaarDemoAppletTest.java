package Braratia.haar;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A4: the demo searches its image for faces and then eyes; Restart searches again with the sliders' sizes. */
public class HaarDemoAppletTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/* The browser's part: parameters, the folder as both bases, and images */
	static AppletStub host(Map<String, String> params, URL base)
	{
		AppletContext ctx = (AppletContext) Proxy.newProxyInstance(null, new Class<?>[] { AppletContext.class },
				(o, m, a) -> m.getName().equals("getImage") ? Toolkit.getDefaultToolkit().createImage((URL) a[0]) : null);
		return (AppletStub) Proxy.newProxyInstance(null, new Class<?>[] { AppletStub.class }, (o, m, a) ->
		{
			switch (m.getName())
			{
			case "getParameter":
				return params.get(a[0]);
			case "getDocumentBase":
			case "getCodeBase":
				return base;
			case "getAppletContext":
				return ctx;
			}
			return m.getName().equals("isActive") ? true : null;
		});
	}

	static void waitUntilDone(HaarDemoApplet applet) throws InterruptedException
	{
		for (int i = 0; !applet.done && i < 1200; i++)
			Thread.sleep(50);
		assertTrue(applet.done);
	}

	@Test
	public void searchThenRestartWithOtherSizes() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		HaarTestData.writeFaceCascade(new File(dir, "face.xml"));
		HaarTestData.writeEyeCascade(new File(dir, "eye.xml"));
		ImageIO.write(HaarTestData.faceImage(100, 80, 50, 25, 15), "png", new File(dir, "face.png"));

		HaarDemoApplet applet = new HaarDemoApplet();
		applet.setStub(host(Map.of("image", "face.png", "faceData", "face.xml", "eyeData", "eye.xml"), dir.toURI().toURL()));
		Frame frame = new Frame();
		frame.add(applet);
		frame.setSize(200, 100);	// the image keeps its size in the left half
		frame.setVisible(true);
		try
		{
			applet.setSize(200, 100);
			applet.init();
			applet.animateCheckbox.setSelected(false);
			applet.animateEyeCheckbox.setSelected(false);
			waitUntilDone(applet);
			assertEquals(1, applet.facesFound.size());
			Face f = applet.facesFound.get(0);
			assertEquals(25, f.getXOffset(), 5);
			assertEquals(15, f.getYOffset(), 5);
			assertEquals(2.5, f.getScale(), 0.3);
			assertFalse(applet.eyesFound.isEmpty());

			applet.maxScale.setValue(21);	// up to 2.1: too small for the face
			applet.actionPerformed(null);
			for (int i = 0; applet.stop && i < 1200; i++)	// the restart waits for the search off the event thread
				Thread.sleep(50);
			waitUntilDone(applet);
			assertEquals(0, applet.facesFound.size());
		}
		finally
		{
			frame.dispose();
		}
	}
}
