package Braratia.mdl;

import static org.junit.Assert.*;

import Braratia.Template;

import java.awt.GraphicsEnvironment;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import Braratia.Stats.StatsTestData;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J22 and J23 through OpenGL (under xvfb-run). Their mains take half an hour and more, so each
 * test runs the job's own steps on small faces in a child JVM, main below: for J22 the model of
 * face 0 built from the others as buildModel does it, with one iteration's output and the grid
 * that main draws; for J23 the coarsest level of the registration.
 */
public class GLRegistrationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mdlModelDrawsItsGrid() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		FaceTestData.write(dir, 48, 48, 3);
		StatsTestData.run(dir, "Braratia.mdl.GLRegistrationTest", "mdl");
		assertTrue(new File(dir, "pci_warped_1.jpg").exists());
		assertTrue(new File(dir, "funcRecon2.jpg").exists());
		BufferedImage face = ImageIO.read(new File(dir, "face0.jpg")), result = ImageIO.read(new File(dir, "result0.jpg"));
		int changed = 0;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				if (Math.abs((face.getRGB(x, y) & 255) - (result.getRGB(x, y) & 255)) > 60)
					changed++;
		assertTrue(changed > 20);
	}

	@Test
	public void glRegistrationWritesTheFinalAverage() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		StatsTestData.run(dir, "Braratia.mdl.GLRegistrationTest", "gl");
		assertTrue(new File(dir, "GIR_av_3_9.jpg").exists());
		// The two faces are registered: the final average is sharper than the unwarped one.
		assertTrue(FaceTestData.spreadAndSharpness(dir, "GIR_av_final3.jpg")[1] > 1.2 * FaceTestData.spreadAndSharpness(dir, "GIR_av_3_0.jpg")[1]);
	}

	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("mdl"))
		{
			ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
			ArrayList<Template> tems = new ArrayList<Template>();
			MDL2D.readImagesAndTemplates("pairs.txt", images, tems);
			ArrayList<double[]> params = new ArrayList<double[]>();
			for (Template t : tems)
				params.add(MDL2D.initialiseGrid(t.getPoint(0), t.getPoint(1), t.getPoint(96), new Point2D.Float(0.3f, 0.7f),
						new Point2D.Float(0.7f, 0.7f), new Point2D.Float(0.5f, 0.3f), 48, 48, 4, 4));
			BufferedImage img = images.remove(0);
			double[] p = params.remove(0);
			MDL2D mdl = new MDL2D(48, 48, img, p, images, params, 48 * 48 * 65536.0, p.length);
			mdl.onIteration(p);
			double error = mdl.func(p);
			mdl.dispose();
			MDL2D.drawGridOnImage(img, p);
			ImageIO.write(img, "jpeg", new File("result0.jpg"));
			System.exit(Double.isNaN(error) ? 1 : 0);
		}
		ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
		for (int i = 0; i < 2; i++)
			images.add(FaceTestData.face(32, 32, 2 * i));	// shifted by two pixels
		new GLGroupwiseImageRegistration(images, 3, 3).optimise(3);
		System.exit(0);
	}
}
