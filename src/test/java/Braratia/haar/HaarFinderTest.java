/*
 * Builds HaarFinder from an image path and two cascade paths, then reads the faces and eyes it has
 * found. It calls dispose in a finally block so that this happens even when an assertion fails.
 */
package Braratia.haar;

import static org.junit.Assert.*;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HaarFinderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J32: both faces of the image are found, each with an eye inside it. */
	@Test
	public void findsEachFaceWithItsEyes() throws Exception
	{
		File img = tmp.newFile("faces.png");
		// The image is 300 x 150 with two 100-pixel faces whose corners are at (15, 25) and (185,
		// 25).
		ImageIO.write(HaarTestData.faceImage(300, 150, 100, 15, 25, 185, 25), "png", img);
		HaarFinder finder = new HaarFinder(new String[] {img.getPath(),
			HaarTestData.writeFaceCascade(tmp.newFile("face.xml")).getPath(), HaarTestData.writeEyeCascade(tmp.newFile("eye.xml")).getPath()});
		try
		{
			assertEquals(2, finder.facesFound.size());
			for (Face f : finder.facesFound)
			{
				boolean eye = false;
				for (Face e : finder.eyesFound)
					eye |= e.getXOffset() >= f.getXOffset() && e.getXOffset() < f.getXOffset() + 20 * f.getScale();
				assertTrue(f.toString(), eye);
			}
		}
		finally
		{
			finder.dispose();
		}
	}
}
