/*
 * Runs FeatureFinder on synthetic faces using the tiny face and eye cascades written into a
 * temporary folder. Checks the point it reports for a face, the point it reports when there is no
 * face, and that haarDetect returns nothing for either cascade on a flat image.
 */
package Braratia.haar;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureFinderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J31: the face is found and then the eye in the face's right half, where main draws its cross. */
	@Test
	public void findsEyeOfFace() throws Exception
	{
		String face = HaarTestData.writeFaceCascade(tmp.newFile("face.xml")).getPath();
		String eye = HaarTestData.writeEyeCascade(tmp.newFile("eye.xml")).getPath();
		Point2D.Double[] points = new FeatureFinder().findFeatures(HaarTestData.faceImage(200, 200, 100, 50, 50),
			new String[] {face, eye, eye});
		// For a 100-pixel face at (50, 50), this is (50 + 75, 50 + 35) = (125, 85), and each
		// coordinate may be off by 5.
		double[] expected = HaarTestData.rightEyeCentre(50, 50, 100);
		assertEquals(expected[0], points[0].x, 5);
		assertEquals(expected[1], points[0].y, 5);
	}

	/** With no face in the image the result stays at (0,0). */
	@Test
	public void findsNoFeatureWithoutFace() throws Exception
	{
		String face = HaarTestData.writeFaceCascade(tmp.newFile("face.xml")).getPath();
		String eye = HaarTestData.writeEyeCascade(tmp.newFile("eye.xml")).getPath();
		Point2D.Double[] points = new FeatureFinder().findFeatures(HaarTestData.blankImage(200, 200, 240), new String[] {face, eye, eye});
		// A default Point2D.Double is (0, 0), so the point stays as it started when nothing is
		// found.
		assertEquals(new Point2D.Double(), points[0]);
	}

	@Test
	public void findsNothingOnBlankImage() throws Exception
	{
		BufferedImg blank = new BufferedImg(HaarTestData.blankImage(200, 200, 240));
		FeatureFinder finder = new FeatureFinder();
		for (File f : new File[] {HaarTestData.writeFaceCascade(tmp.newFile("face.xml")), HaarTestData.writeEyeCascade(tmp.newFile("eye.xml"))})
			assertTrue(finder.haarDetect(blank, new HaarReader(f.getPath(), true), 0, 0, 200, 200).isEmpty());
	}
}
