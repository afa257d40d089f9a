package Braratia.haar;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HaarReaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J30: the cascade's size, stages, thresholds, rectangles and tilt flags are read. */
	@Test
	public void readsOldLayoutCascade() throws Exception
	{
		File file = HaarTestData.writeFaceCascade(tmp.newFile("face.xml"));
		HaarReader.main(new String[] {file.getPath()});
		HaarReader haar = new HaarReader(file.getPath(), false);
		assertEquals(20, haar.getWidth());
		assertEquals(20, haar.getHeight());
		assertEquals(2, haar.size());
		assertEquals(1.5, haar.get(0).getThreshold(), 0);
		assertEquals(3, haar.get(1).size());
		Tree tree = haar.get(0).get(1);
		assertEquals(0.05, tree.getThreshold(), 0);
		assertEquals(1.0, tree.getRight_val(), 0);
		Rect r = tree.getFeature().getRects()[1];
		assertEquals("2 10 16 6 2.0", r.toString());
		assertFalse(tree.getFeature().getTilt());
		assertTrue(haar.get(1).get(2).getFeature().getTilt());
	}

	/** A comment written without spaces is skipped alone, and the rest of the cascade is read. */
	@Test
	public void readsCascadeWithCommentsWithoutSpaces() throws Exception
	{
		File file = HaarTestData.writeFaceCascade(tmp.newFile("face.xml"));
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("<!-- tree -->", "<!--tree-->").getBytes("UTF-8"));
		HaarReader haar = new HaarReader(file.getPath(), false);
		assertEquals(2, haar.size());
		assertEquals(3, haar.get(1).size());
	}

	/** Mirroring keeps an upright rectangle's size and moves it across the window. */
	@Test
	public void flipMirrorsUprightRectangles() throws Exception
	{
		HaarReader haar = new HaarReader(HaarTestData.writeFaceCascade(tmp.newFile("face.xml")).getPath(), false);
		haar.flipHorizontal();
		Rect r = haar.get(0).get(0).getFeature().getRects()[0];
		assertEquals("1 0 16 10 -1.0", r.toString());
	}
}
