/*
 * Writes six 64 x 64 faces and runs OpenGLwarp through StatsTestData to warp face 0 onto face 5's
 * template (out1.jpg) and back (out2.jpg). Each output is judged only by whether it is dark at
 * template point 1. The test is skipped in a headless environment.
 */
package Braratia.aam;

import static org.junit.Assert.*;

import Braratia.Template;
import Braratia.mdl.FaceTestData;

import java.awt.GraphicsEnvironment;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import Braratia.Stats.StatsTestData;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenGLwarpTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J24: face 0 warped onto face 1's template has its eyes where face 1's are, and back. */
	@Test
	public void mainWarpsTheFaceBothWays() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		FaceTestData.write(dir, 64, 64, 6);
		StatsTestData.run(dir, "Braratia.aam.OpenGLwarp", "face0.jpg", "face0.tem", "face5.tem", "out1.jpg", "out2.jpg");
		assertTrue(darkAt(new File(dir, "out1.jpg"), FaceTestData.template(64, 64, 5).getPoint(1)));
		// The dark eye must have left face 0's position, so out1 is not simply a copy of the
		// input.
		assertFalse(darkAt(new File(dir, "out1.jpg"), FaceTestData.template(64, 64, 0).getPoint(1)));
		assertTrue(darkAt(new File(dir, "out2.jpg"), FaceTestData.template(64, 64, 0).getPoint(1)));
	}

	static boolean darkAt(File f, Point2D.Float p) throws Exception
	{
		BufferedImage img = ImageIO.read(f);
		// Point 1 is rounded to the nearest pixel, and the pixel counts as dark when its low
		// (blue) byte is under 90.
		return (img.getRGB(Math.round(p.x), Math.round(p.y)) & 255) < 90;
	}
}
