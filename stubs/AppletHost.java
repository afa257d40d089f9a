import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the browser that hosted the applets (this machine has none): builds the applet in a
 * frame, answers its parameters, document and code base (both the base URL given) and images,
 * prints the pages it shows, then calls init and start. Nothing else of a browser is there.
 * usage: AppletHost CLASS BASEURL WIDTH HEIGHT [name=value ...]  (an @file of these works too)
 */
public class AppletHost implements AppletStub, AppletContext
{
	URL base;
	HashMap<String, String> params = new HashMap<String, String>();

	public static void main(String[] args) throws Exception
	{
		AppletHost host = new AppletHost();
		host.base = new URL(args[1]);
		for (int i = 4; i < args.length; i++)
			host.params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(host);
		Frame frame = new Frame(args[0]);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		frame.add(applet);
		frame.setSize(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
		frame.setVisible(true);
		applet.init();
		frame.validate();
		applet.start();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " in " + target); }
	public void showStatus(String status) { System.out.println("status: " + status); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return null; }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
