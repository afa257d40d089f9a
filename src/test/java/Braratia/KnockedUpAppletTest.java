/*
 * Runs the baby-making applet inside a frame, using files in a temporary folder and a local HTTP
 * server. Clicking the dad button and then the mum button must morph an average face onto the
 * baby. Pressing Save must then upload the result and show the page the server names. host fakes
 * the browser with dynamic proxies, face writes a flat-coloured image with a five-point template,
 * and find collects components of one type from a container tree.
 */
package Braratia;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class KnockedUpAppletTest
{
	/* The browser's part for an applet: parameters, the two bases, images, and the pages shown */
	static AppletStub host(Map<String, String> params, URL doc, URL code, List<String> shown, int[] asked)
	{
		// The context proxy loads images through the toolkit and records each showDocument call as
		// "url target" in shown; every other method returns null.
		AppletContext ctx = (AppletContext) Proxy.newProxyInstance(null, new Class<?>[] { AppletContext.class }, (o, m, a) ->
		{
			if (m.getName().equals("getImage"))
				return Toolkit.getDefaultToolkit().createImage((URL) a[0]);
			if (m.getName().equals("showDocument"))
				shown.add(a[0] + " " + a[1]);
			return null;
		});
		// The stub answers parameters from the map, counting each request in asked[0], and returns
		// the two bases and active; anything else gives null.
		return (AppletStub) Proxy.newProxyInstance(null, new Class<?>[] { AppletStub.class }, (o, m, a) ->
		{
			switch (m.getName())
			{
			case "getParameter":
				asked[0]++;
				return params.get(a[0]);
			case "getDocumentBase":
				return doc;
			case "getCodeBase":
				return code;
			case "getAppletContext":
				return ctx;
			case "isActive":
				return true;
			}
			return null;
		});
	}

	/* A 40x40 face of one colour with the template: four corners and the centre */
	static void face(File dir, String name, Color c) throws Exception
	{
		BufferedImage b = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++)
				b.setRGB(x, y, c.getRGB());
		ImageIO.write(b, "jpeg", new File(dir, name + ".jpg"));
		PrintStream ps = new PrintStream(new File(dir, name + ".tem"));
		// Five points: the four corners, each inset 4 pixels from the 40-pixel edges, and the
		// centre (20, 20).
		ps.println("5\n4 4\n36 4\n36 36\n4 36\n20 20");
		ps.close();
	}

	static <T> List<T> find(Container c, Class<T> k, List<T> out)
	{
		// Descends into nested containers, so matches at any depth are added in tree order.
		for (Component x : c.getComponents())
		{
			if (k.isInstance(x))
				out.add(k.cast(x));
			if (x instanceof Container)
				find((Container) x, k, out);
		}
		return out;
	}

	@Test
	public void dadThenMumMakesTheBabyAndSaveUploadsIt() throws Exception
	{
		File dir = Files.createTempDirectory("knockedup").toFile();
		Color grey = new Color(100, 100, 100);
		face(dir, "dad", grey);
		face(dir, "mum", grey);
		face(dir, "average", grey);
		// Only the baby is blue (100, 100, 200), so a blue result near 200 shows the morph landed
		// on the baby image.
		face(dir, "baby", new Color(100, 100, 200));
		// The same text layout PCATest writes: 10 values (five points times x and y), 1 component
		// with variance 1.0, lying along the first coordinate.
		Files.write(new File(dir, "shape.pca").toPath(), "10 1\n1.0\n1 0 0 0 0 0 0 0 0 0\n".getBytes());
		Map<String, String> params = new HashMap<String, String>();
		String[] p = { "fcount", "1", "mcount", "1", "male0", "dad", "female0", "mum", "averageTemplate", "average.tem", "PCA", "shape.pca",
				"pcaImage", "average.jpg", "babyImage", "baby.jpg", "babyTemplate", "baby.tem", "image1", "average.jpg", "saveURL", "save" };
		for (int i = 0; i < p.length; i += 2)
			params.put(p[i], p[i + 1]);
		String[] type = new String[1];
		byte[][] body = new byte[1][];
		HttpServer s = ClientHttpRequestTest.server(type, body);
		String code = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		List<String> shown = new ArrayList<String>();
		KnockedUpApplet app = new KnockedUpApplet();
		// The document base is the folder, so the image and template names resolve there; the code
		// base is the server.
		app.setStub(host(params, dir.toURI().toURL(), new URL(code), shown, new int[1]));
		JFrame f = new JFrame();
		try
		{
			f.add(app);
			f.setSize(300, 300);
			f.setVisible(true);
			app.init();
			f.validate();
			List<JToggleButton> parents = find(f, JToggleButton.class, new ArrayList<JToggleButton>());
			JButton save = find(f, JButton.class, new ArrayList<JButton>()).get(0);
			JTabbedPane tabs = find(f, JTabbedPane.class, new ArrayList<JTabbedPane>()).get(0);
			// dad, then mum: the average is made, carried onto the baby and morphed to it
			EventQueue.invokeAndWait(() -> parents.get(0).doClick());
			EventQueue.invokeAndWait(() -> parents.get(1).doClick());
			// The result arrives later, so this polls every 100 ms, up to 60 s, for the first tab
			// to be titled "Baby!".
			for (int i = 0; i < 600 && !tabs.getTitleAt(0).equals("Baby!"); i++)
				Thread.sleep(100);
			assertEquals("Baby!", tabs.getTitleAt(0));
			BufferedImage baby = Transformer.ImageToBufferedImage(app.imagePanel.getImage(), null);
			assertEquals(app.imagePanel.getWidth(), baby.getWidth());
			Color c = new Color(baby.getRGB(baby.getWidth() / 2, baby.getHeight() / 2));
			assertEquals(100, c.getRed(), 6);
			assertEquals(200, c.getBlue(), 6);

			EventQueue.invokeAndWait(() -> save.doClick());
			// The server's reply gives the page and then the target; the page is resolved against
			// the code base.
			assertEquals(Arrays.asList(code + "uploads/a.jpg _blank"), shown);
			String b = new String(body[0], StandardCharsets.ISO_8859_1);
			int start = b.indexOf("\r\n\r\n") + 4;
			// The uploaded image runs from the end of the part headers to the last CR LF before
			// the closing boundary.
			BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Arrays.copyOfRange(body[0], start, b.lastIndexOf("\r\n--"))));
			assertEquals(baby.getWidth(), sent.getWidth());
			assertEquals(baby.getHeight(), sent.getHeight());
		} finally
		{
			// Disposes the frame and stops the server even when an assertion fails.
			f.dispose();
			s.stop(0);
		}
	}
}
