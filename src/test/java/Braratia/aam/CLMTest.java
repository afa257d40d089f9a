/*
 * Makes ten noisy synthetic faces once, each with a template of eye and mouth corners, plus a Haar
 * cascade and a separate "new" face the cascade can detect. The tests then split the list with
 * CLMLR and CLMSVM. They also build CLM, CLMLR and CLMSVM models, write them, read them back,
 * compare the priors, and delineate the new face against its true template. All tests share the
 * static state that makeFaces sets up.
 */
package Braratia.aam;

import static org.junit.Assert.*;

import Braratia.Template;
import Braratia.haar.HaarReader;
import Braratia.haar.HaarTestData;
import Braratia.oesf.OESF;
import Braratia.psychomorph.ImageZoomPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J27 (CLMLR and CLMSVM split a list) and J28 (CLM, CLMLR and CLMSVM are built on ten synthetic
 * faces, written, read back and put to a new face).
 */
public class CLMTest
{
	/**
	 * The folder, cascade, new face image and its true template are set once in makeFaces and only
	 * read by the tests.
	 */
	static File dir;
	static HaarReader haar;
	static BufferedImage face;
	static Template truth;

	/**
	 * Writes name.png, a 120 x 120 image of one HaarTestData face with a mouth, stretched sideways
	 * and lightly noisy, and name.tem: the outer eye corners and the mouth corners, then with
	 * outline the face's top left and bottom right corners. Returns the template.
	 */
	public static Template writeFace(File dir, String name, Random r, boolean outline) throws IOException
	{
		// The face is 60 to 71 pixels square, and my sets the mouth's top at 14 or 15 twentieths
		// of the face height.
		int size = 60 + r.nextInt(12), my = 14 + r.nextInt(2);
		BufferedImage f = HaarTestData.faceImage(size, size, size, 0, 0);
		Graphics g = f.getGraphics();
		g.setColor(new Color(60, 60, 60));
		// The mouth spans 7/20 to 13/20 across and is 2/20 high; for size 60 and my 14 this is
		// fillRect(21, 42, 18, 6).
		g.fillRect(7 * size / 20, my * size / 20, 6 * size / 20, 2 * size / 20);
		// fw stretches the width to 0.9 to just under 1.05 of size, and x and y keep the face
		// inside the 120-pixel image with a 10-pixel margin on the top and left.
		int fw = (int) (size * (0.9 + 0.15 * r.nextDouble())), x = 10 + r.nextInt(100 - fw), y = 10 + r.nextInt(100 - size);
		BufferedImage img = HaarTestData.blankImage(120, 120, 240);
		img.getGraphics().drawImage(f, x, y, fw, size, null);
		for (int j = 0; j < 120; j++)
			for (int i = 0; i < 120; i++)
				img.setRGB(i, j, ((img.getRGB(i, j) & 255) + r.nextInt(3) - 1) * 0x10101);
		ImageIO.write(img, "png", new File(dir, name + ".png"));
		// Coordinates are in twentieths of the face: the outer eye corners sit on row 5, and the
		// mouth corners sit at the mouth's mid row my+1, on its left and right edges.
		int[][] pts = { { 3, 5 }, { 17, 5 }, { 7, my + 1 }, { 13, my + 1 }, { 0, 0 }, { 20, 20 } };
		Template tem = new Template();
		for (int i = 0; i < (outline ? 6 : 4); i++)
			tem.addPoint(x + pts[i][0] * fw / 20f, y + pts[i][1] * size / 20f);
		tem.write(new File(dir, name + ".tem").getPath());
		return tem;
	}

	@BeforeClass
	public static void makeFaces() throws IOException
	{
		dir = Files.createTempDirectory("clm").toFile();
		haar = new HaarReader(HaarTestData.writeFaceCascade(new File(dir, "face.xml")).getPath(), false);
		// A fixed seed makes the ten faces and the new face the same on every run.
		Random r = new Random(11);
		try (PrintWriter list = new PrintWriter(new File(dir, "list.txt")))
		{
			for (int i = 0; i < 10; i++)
			{
				writeFace(dir, "f" + i, r, false);
				list.println("f" + i + ".png f" + i + ".tem");
			}
		}
		// The new face is drawn again until OESF.detectFace finds it, so the delineate calls work
		// on a face the cascade detects; truth holds the template of the last face drawn.
		do
		{
			truth = writeFace(dir, "new", r, false);
			face = ImageIO.read(new File(dir, "new.png"));
		}
		while (OESF.detectFace(face, haar) == null);
	}

	/** Each point within the fraction tol of the eye corners' distance of the true one. */
	static void assertNear(Template tem, double tol)
	{
		// The tolerance scales with the eye-corner distance; with fw 60 the eyes are 42 pixels
		// apart, so 0.15 allows 6.3 pixels.
		double eyes = truth.getPoint(0).distance(truth.getPoint(1));
		for (int i = 0; i < truth.size(); i++)
			assertEquals("point " + i, 0, truth.getPoint(i).distance(tem.getPoint(i)), tol * eyes);
	}

	/** The truth moved by (4, -3): a start template. */
	static Template start()
	{
		Template t = truth.clone();
		// Shifts every point 4 pixels right and 3 pixels up.
		for (int i = 0; i < t.size(); i++)
			t.getPoint(i).setLocation(t.getPoint(i).x + 4, t.getPoint(i).y - 3);
		return t;
	}

	/** A prior too small for plain digits must read back as written. */
	static void assertPriorsReadBack(ArrayList<double[]> written, ArrayList<double[]> read)
	{
		assertEquals(written.size(), read.size());
		for (int i = 0; i < written.size(); i++)
			for (int k = 0; k < 5; k++)
				assertEquals(written.get(i)[k], read.get(i)[k], 1e-9 * Math.max(1, Math.abs(written.get(i)[k])));
	}

	@Test
	public void j27SplitsTheListAtRandom() throws IOException
	{
		String list = new File(dir, "list.txt").getPath(), a = new File(dir, "a.txt").getPath(), b = new File(dir, "b.txt").getPath();
		List<String> lines = Files.readAllLines(new File(list).toPath());
		CLMLR.main(new String[] { list, "0.5", a, b });
		List<String> both = new ArrayList<String>(Files.readAllLines(new File(a).toPath()));
		both.addAll(Files.readAllLines(new File(b).toPath()));
		Collections.sort(both);
		// The list lines f0 to f9 are already in sorted order, so the sorted union equals them
		// only if no line is lost or doubled.
		assertEquals(lines, both);
		CLMSVM.main(new String[] { list, "1", a, b });
		// With fraction 1 every line goes to a in its original order, and b is left empty.
		assertEquals(lines, Files.readAllLines(new File(a).toPath()));
		assertEquals(0, new File(b).length());
	}

	@Test
	public void j28CLM() throws Exception
	{
		CLM m = new CLM();
		m.build(new File(dir, "list.txt").getPath(), haar, 0.95);
		// A prior of 1e-4 checks that small values survive writing and reading.
		m.priors.get(0)[4] = 1.0E-4;
		// The folder is made first here, unlike in j28WritesIntoANewFolder.
		new File(dir, "clm").mkdir();
		m.write(new File(dir, "clm/model.txt").getPath());
		CLM m2 = new CLM();
		m2.read(new File(dir, "clm/model.txt").getPath());
		assertPriorsReadBack(m.priors, m2.priors);
		assertNear(m2.delineate(face, haar, null, new ImageZoomPanel()), 0.15);
	}

	@Test
	public void j28CLMLR() throws Exception
	{
		CLMLR m = new CLMLR();
		m.build(new File(dir, "list.txt").getPath(), haar);
		m.priors.get(0)[4] = 1.0E-4;
		new File(dir, "lr").mkdir();
		m.write(new File(dir, "lr/model.txt").getPath());
		CLMLR m2 = new CLMLR();
		m2.read(new File(dir, "lr/model.txt").getPath());
		assertPriorsReadBack(m.priors, m2.priors);
		assertArrayEquals(m.C, m2.C, 1e-6f);
		assertNear(m2.delineate(face, haar, null, new ImageZoomPanel()), 0.15);
		// Starting from the shifted template is allowed a looser tolerance of 0.2.
		assertNear(m2.delineate(face, haar, start(), new ImageZoomPanel()), 0.2);
	}

	/** J28: CLMLR and CLMSVM models written into a folder that does not exist yet read back. */
	@Test
	public void j28WritesIntoANewFolder() throws Exception
	{
		CLMLR lr = new CLMLR(), lr2 = new CLMLR();
		lr.build(new File(dir, "list.txt").getPath(), haar);
		// No mkdir is called before this write, so the new/lr folder does not exist yet.
		lr.write(new File(dir, "new/lr/model.txt").getPath());
		lr2.read(new File(dir, "new/lr/model.txt").getPath());
		assertPriorsReadBack(lr.priors, lr2.priors);
		CLMSVM svm = new CLMSVM(), svm2 = new CLMSVM();
		svm.build(new File(dir, "list.txt").getPath(), haar);
		svm.write(new File(dir, "new/svm/model.txt").getPath());
		svm2.read(new File(dir, "new/svm/model.txt").getPath());
		assertPriorsReadBack(svm.priors, svm2.priors);
	}

	@Test
	public void j28CLMSVM() throws Exception
	{
		CLMSVM m = new CLMSVM();
		m.build(new File(dir, "list.txt").getPath(), haar);
		m.priors.get(0)[4] = 1.0E-4;
		new File(dir, "svm").mkdir();
		m.write(new File(dir, "svm/model.txt").getPath());
		CLMSVM m2 = new CLMSVM();
		m2.read(new File(dir, "svm/model.txt").getPath());
		assertPriorsReadBack(m.priors, m2.priors);
		// CLMSVM is given no zoom panel, where the CLM and CLMLR tests pass a new one.
		assertNear(m2.delineate(face, haar, null, null), 0.15);
		assertNear(m2.delineate(face, haar, start(), null), 0.2);
	}
}
