package Braratia.aam;

import static org.junit.Assert.*;

import Braratia.ASM;
import Braratia.FloatImage;
import Braratia.Mask;
import Braratia.PCA;
import Braratia.PCI;
import Braratia.Template;
import Braratia.mdl.FaceTestData;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.media.Buffer;
import javax.media.Effect;
import javax.media.util.ImageToBuffer;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J26: the tracker's per-frame step on frames of a moving face, and the multiscale AAM it runs,
 * on a model whose appearance is that face (a .pci in ImagePCA's layout, no components) and whose
 * shape model is that of six faces.
 */
public class AAMTrackerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;
	PCI pci = new PCI();
	ASM asm = new ASM();
	Mask mask = new Mask();

	@Before
	public void setUp() throws Exception
	{
		dir = tmp.getRoot();
		FaceTestData.write(dir, 96, 96, 1);
		ArrayList<Template> tems = new ArrayList<Template>();
		for (int i = 0; i < 6; i++)
			tems.add(FaceTestData.template(96, 96, i));
		PCA pca = new PCA();
		pca.build(tems, 2, null).write(new File(dir, "shape.tem").getPath());
		pca.writeBinary(new File(dir, "shape.pca").getPath());
		FloatImage[] av = { new FloatImage(), new FloatImage(), new FloatImage() };
		FloatImage.convertImage(FaceTestData.face(96, 96, 0), av[0], av[1], av[2]);
		try (PrintWriter pw = new PrintWriter(new File(dir, "model.pci")); PrintWriter asmw = new PrintWriter(new File(dir, "model.asm")))
		{
			pw.println("Version 1\nface0.tem\naverageR.fimg\naverageG.fimg\naverageB.fimg\n0");
			asmw.println("template shape.tem\npca shape.pca\nnormalisation 2\nnormpoints 0 1");
		}
		for (int k = 0; k < 3; k++)
			av[k].write(new File(dir, "average" + "RGB".charAt(k) + ".fimg").getPath());
		assertTrue(pci.read(new File(dir, "model.pci").getPath(), 10));
		assertTrue(asm.read(new File(dir, "model.asm").getPath(), 0.95));
		assertTrue(mask.read(new File(dir, "dat_with_ears.msk")));
	}

	/** Face 0 moved by (dx, dy) on a 128 x 112 frame, and its template there. */
	static BufferedImage frame(int dx, int dy, Template tem)
	{
		BufferedImage img = new BufferedImage(128, 112, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().drawImage(FaceTestData.face(128, 112, 0), 0, 0, null);
		img.getGraphics().drawImage(FaceTestData.face(96, 96, 0), dx, dy, null);
		tem.copy(FaceTestData.template(96, 96, 0));
		tem.transform(new float[][] { { 1, 0 }, { 0, 1 }, { dx, dy } });
		return img;
	}

	static double meanError(Template a, Template b)
	{
		double e = 0;
		for (int i = 0; i < a.size(); i++)
			e += a.getPoint(i).distance(b.getPoint(i)) / a.size();
		return e;
	}

	@Test
	public void fitRecoversADisplacedTemplate()
	{
		Template truth = new Template();
		BufferedImage img = frame(16, 8, truth);
		Template start = truth.clone();
		start.transform(new float[][] { { 1.1f, 0 }, { 0, 1.1f }, { -5, 4 } });
		assertTrue(meanError(truth, start) > 9);
		// as the tracker calls it; a single level does not get there from so far
		Template fitted = new MultiscaleAAM(mask, asm, pci, 3, 0).fitAAM(img, start, 5, 1, -1);
		assertEquals(0, meanError(truth, fitted), 1.0);
	}

	@Test
	public void processFitsEachFrameFromTheLast() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Template truth = new Template();
		frame(16, 8, truth);
		Template start = truth.clone();
		start.transform(new float[][] { { 1, 0 }, { 0, 1 }, { 3, -2 } });
		// there is no such file: no player is made, and the frames are handed in below
		AAMTracker tracker = new AAMTracker(start, mask, asm, pci, new File(dir, "f").getPath(), "file:///nonexistent.avi");
		try
		{
			for (int t = 0; t < 3; t++)
			{
				Buffer in = ImageToBuffer.createBuffer(frame(16 + 3 * t, 8 + 2 * t, truth), 30f), out = new Buffer();
				assertNotNull(tracker.setInputFormat(in.getFormat()));
				assertEquals(Effect.BUFFER_PROCESSED_OK, tracker.process(in, out));
				assertNotNull(out.getData());
				Template saved = new Template();
				assertTrue(saved.read(new File(dir, "f" + t + ".tem").getPath()));
				assertEquals(0, meanError(truth, saved), 1.0);
			}
		}
		finally
		{
			tracker.dispose();
		}
	}
}
