package Braratia.psychomorph.batchable;

import static org.junit.Assert.*;

import Braratia.DataBase.Dialogs;
import Braratia.FloatImage;
import Braratia.haar.HaarTestData;
import Braratia.psychomorph.PsychoMorphFormTest;

import java.awt.GraphicsEnvironment;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * W5: Load Image (face found by a cascade, cut out with its template), Load FloatImage and Load
 * Gabor each fill their cells of the 3 x 4 grid.
 */
public class MultiDisplayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsFillTheirCells() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		File cascade = HaarTestData.writeFaceCascade(new File(dir, "face.xml"));
		File face = new File(dir, "face.png");
		ImageIO.write(HaarTestData.faceImage(250, 250, 100, 75, 75), "png", face);
		File tem = new File(dir, "face.tem");
		Files.write(tem.toPath(), "2\n100 110\n150 110\n0\n".getBytes());	// the eye centres
		FloatImage fimg = new FloatImage(16, 8);
		for (int i = 0; i < 16; i++)
			fimg.set(i, 3, i);
		fimg.write(new File(dir, "f.fimg").getPath());
		for (String o : new String[] {"x", "y", "xy", "yx"})
			for (int l = 0; l < 3; l++)
				new FloatImage(32 >> l, 32 >> l).write(new File(dir, "g_real_" + o + "_" + l + ".fimg").getPath());

		MultiDisplay md = loadImage(cascade, face, tem);
		assertEquals(128, ((BufferedImage) md.izp[5].getImage()).getWidth());

		Dialogs.press(md, "jMenuItem2");
		Dialogs.answer(new File(dir, "f.fimg"));
		Dialogs.answer(null);	// scale 1
		Dialogs.answer(null);	// shift 0
		Dialogs.answer(null);	// centre: yes
		PsychoMorphFormTest.type("0");
		Dialogs.settle();
		assertEquals(16, md.izp[0].getImage().getWidth(null));

		Dialogs.press(md, "jMenuItem3");
		Dialogs.answer(new File(dir, "g_real_x_0.fimg"));
		Dialogs.answer(null);
		Dialogs.answer(null);
		Dialogs.settle();
		for (int j = 0; j < 3; j++)
			for (int i = 0; i < 4; i++)
				assertEquals(32 >> j, md.izp[j * 4 + i].getImage().getWidth(null));
		SwingUtilities.invokeAndWait(() -> md.dispose());
	}

	/** Load Image cuts a face near the right edge of an image wider than 250 out where it is. */
	@Test
	public void loadImageCutsTheFaceOutOfAWideImage() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		File cascade = HaarTestData.writeFaceCascade(new File(dir, "face.xml"));
		File face = new File(dir, "face.png");
		ImageIO.write(HaarTestData.faceImage(400, 300, 100, 280, 60), "png", face);
		File tem = new File(dir, "face.tem");
		Files.write(tem.toPath(), "2\n305 95\n355 95\n0\n".getBytes());	// the eye centres
		MultiDisplay md = loadImage(cascade, face, tem);
		SwingUtilities.invokeAndWait(() -> md.dispose());
	}

	/** Loads the face and its template into view 5 through Load Image and checks the eyes stay on the dark eyes. */
	static MultiDisplay loadImage(File cascade, File face, File tem) throws Exception
	{
		MultiDisplay[] md = new MultiDisplay[1];
		SwingUtilities.invokeAndWait(() -> {
			md[0] = new MultiDisplay();
			md[0].setVisible(true);
		});
		Dialogs.press(md[0], "jMenuItem1");
		Dialogs.answer(cascade);
		Dialogs.answer(face);
		Dialogs.answer(tem);
		PsychoMorphFormTest.type("5");
		Dialogs.settle();
		BufferedImage thumb = (BufferedImage) md[0].izp[5].getImage();
		for (int e = 0; e < 2; e++)
		{
			Point2D.Float p = md[0].izp[5].getTemplate().getPoint(e);
			assertTrue((thumb.getRGB((int) p.x, (int) p.y) & 255) < 100);	// on the dark eye
		}
		return md[0];
	}
}
