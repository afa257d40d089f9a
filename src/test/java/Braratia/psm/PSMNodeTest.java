/*
 * Writes a face cascade and a part model of a face node with two eye children, runs
 * PSMNode.getFeatures on a synthetic face, and checks that the face point and both eye points land
 * in place. A blank image must give null.
 */
package Braratia.psm;

import static org.junit.Assert.*;

import Braratia.Template;
import Braratia.haar.HaarReader;
import Braratia.haar.HaarTestData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Test;

public class PSMNodeTest
{
	@Test
	public void partsLandOnTheEyesOfTheFaceFound() throws Exception
	{
		File dir = Files.createTempDirectory("psm").toFile();
		HaarReader haar = new HaarReader(HaarTestData.writeFaceCascade(new File(dir, "haar.xml")).getPath(), false);
		// the eyes are looked for below where they are
		try (PrintWriter out = new PrintWriter(new File(dir, "psm.xml")))
		{
			out.println("<node name=\"face\" x=\"0.5\" y=\"0.5\" radius=\"0\">");
			out.println(" <node name=\"left eye\" x=\"-0.25\" y=\"0.1\" radius=\"0.25\"/>");
			out.println(" <node name=\"right eye\" x=\"0.25\" y=\"0.1\" radius=\"0.25\"/>");
			out.println("</node>");
		}
		PSMNode psm = new PSMNode();
		psm.read(new File(dir, "psm.xml").toURI().toString(), true);

		// a 120 pixel face at (40, 30): eyes 24 pixels square at 60..84 and 120..144 across, 60..84 down
		Template t = psm.getFeatures(HaarTestData.faceImage(240, 200, 120, 40, 30), haar);
		assertEquals(3, t.size());
		// The face is 120 pixels square at (40, 30), so its centre is (100, 90); the tolerance of
		// 12 is a tenth of its size.
		assertEquals(100, t.getPoint(0).x, 12);
		assertEquals(90, t.getPoint(0).y, 12);
		assertTrue(t.getPoint(1).x >= 60 && t.getPoint(1).x < 84 && t.getPoint(1).y >= 60 && t.getPoint(1).y < 84);
		assertTrue(t.getPoint(2).x >= 120 && t.getPoint(2).x < 144 && t.getPoint(2).y >= 60 && t.getPoint(2).y < 84);

		// With no face to find, getFeatures returns null instead of a template.
		assertNull(psm.getFeatures(HaarTestData.blankImage(240, 200, 240), haar));
	}
}
