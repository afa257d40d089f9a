package Braratia.psm;

import Braratia.Template;
import Braratia.haar.HaarReader;
import Braratia.oesf.OESF;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One part of a pictorial structure model of the face, with the parts hung from it, in its
 * plainest form. A part is looked for at its offset (x, y) from its parent's point, in widths of
 * the face the Haar cascade finds (the root's offset is from the face's top left corner), and
 * lands within radius face widths of there on the spot whose surround is darkest (eyes, nostrils
 * and mouth are darker than the skin), less a spring cost for the distance moved.
 * The model file is XML, one node element per part, nested as the parts hang, for example
 * <pre>
 * &lt;node name="face" x="0.5" y="0.5" radius="0"&gt;
 *   &lt;node name="left eye" x="-0.25" y="-0.15" radius="0.1"/&gt;
 *   &lt;node name="right eye" x="0.25" y="-0.15" radius="0.1"/&gt;
 *   &lt;node name="mouth" x="0" y="0.3" radius="0.1"/&gt;
 * &lt;/node&gt;
 * </pre>
 * (names are only for the reader).
 */
public class PSMNode
{
	float x, y, radius;
	ArrayList<PSMNode> children = new ArrayList<PSMNode>();

	/** Reads the model from the file, or from the URL when url is true. */
	public void read(String file, boolean url) throws Exception
	{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		read(url ? builder.parse(file).getDocumentElement() : builder.parse(new File(file)).getDocumentElement());
	}

	void read(Element e)
	{
		x = Float.parseFloat(e.getAttribute("x"));
		y = Float.parseFloat(e.getAttribute("y"));
		radius = Float.parseFloat(e.getAttribute("radius"));
		children.clear();
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("node"))
			{
				PSMNode child = new PSMNode();
				child.read((Element) n);
				children.add(child);
			}
		}
	}

	/**
	 * The points of the parts, in file order, on the largest face the cascade finds in img, or
	 * null when it finds none.
	 */
	public Template getFeatures(BufferedImage img, HaarReader haar)
	{
		Rectangle face = OESF.detectFace(img, haar);
		if (face == null)
			return null;
		Template t = new Template();
		place(t, img, face.width, face.x, face.y);
		return t;
	}

	/* Finds this part from its parent's point (px, py), adds it to t and then places the parts below */
	void place(Template t, BufferedImage img, int size, float px, float py)
	{
		int cx = Math.round(px + x * size), cy = Math.round(py + y * size);
		int r = Math.round(radius * size), s = r / 2;
		int bx = cx, by = cy;
		double best = Double.MAX_VALUE;
		for (int dy = -r; dy <= r; dy++)
		{
			for (int dx = -r; dx <= r; dx++)
			{
				// mean grey 0..1 of the surround, plus a spring cost of up to 0.2 at the search's corners
				double cost = meanGrey(img, cx + dx, cy + dy, s) / 255 + 0.1 * (dx * dx + dy * dy) / (r * r + 1);
				if (cost < best)
				{
					best = cost;
					bx = cx + dx;
					by = cy + dy;
				}
			}
		}
		t.addPoint(bx, by);
		for (PSMNode child : children)
			child.place(t, img, size, bx, by);
	}

	/* Mean grey level of the pixels of img within s of (x, y) */
	static double meanGrey(BufferedImage img, int x, int y, int s)
	{
		double sum = 0;
		int n = 0;
		for (int j = Math.max(0, y - s); j <= Math.min(img.getHeight() - 1, y + s); j++)
		{
			for (int i = Math.max(0, x - s); i <= Math.min(img.getWidth() - 1, x + s); i++)
			{
				int rgb = img.getRGB(i, j);
				sum += (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255)) / 3.0;
				n++;
			}
		}
		return (n == 0) ? 255 : sum / n;
	}
}
