/*
 * Checks Template on synthetic shapes. It covers .tem files read back by name and by stream,
 * rigid-body and affine fits that must undo a known transform, PCA parameters that must rebuild a
 * posed shape, and fitPCA, which must bring a roughly placed template well closer to a rendered
 * face. randomTemplate and face build the shapes, assertSame compares them point by point, and
 * maxError gives the worst point distance.
 */
package Braratia;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

public class TemplateTest
{
	/* A face-like template of n random points with one contour through the first four */
	static Template randomTemplate(Random r, int n)
	{
		Template t = new Template();
		for (int i = 0; i < n; i++)
			t.addPoint(20 + 60 * r.nextFloat(), 20 + 80 * r.nextFloat());
		// temFileRoundTrip expects getPoints(true) to return three more points than size() once
		// this contour is recalculated.
		t.contours.add(new int[] { 0, 1, 2, 3 });
		t.recalculateContours();
		return t;
	}

	static void assertSame(Template a, Template b, double tol)
	{
		assertEquals(a.size(), b.size());
		for (int i = 0; i < a.size(); i++)
		{
			assertEquals(a.getPoint(i).x, b.getPoint(i).x, tol);
			assertEquals(a.getPoint(i).y, b.getPoint(i).y, tol);
		}
	}

	@Test
	public void temFileRoundTrip() throws Exception
	{
		File dir = Files.createTempDirectory("tem").toFile();
		Template t = randomTemplate(new Random(1), 6);
		t.getPoint(5).x = 1e-5f; // written in exponent form
		String name = new File(dir, "a.tem").getPath();
		assertTrue(t.write(name));
		Template u = new Template();
		assertTrue(u.read(name));
		assertSame(t, u, 0);
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, u.contours.get(0));
		assertEquals(3, u.getPoints(true).size() - u.size());
		Template v = new Template();
		assertTrue(v.read(new DataInputStream(new FileInputStream(name))));
		assertSame(t, v, 0);

		assertFalse(v.read(new File(dir, "missing.tem").getPath()));
		PrintStream ps = new PrintStream(new File(dir, "bad.tem"));
		// The header promises three points but only two follow, so read must report failure.
		ps.println("3\n1 2\n3 4\n");
		ps.close();
		assertFalse(v.read(new File(dir, "bad.tem").getPath()));
	}

	@Test
	public void rigidBodyFitRecoversRotationAndScale()
	{
		Template a = randomTemplate(new Random(2), 10);
		double th = 0.3, s = 1.7;
		float[][] m = Template.calculateNormalisationMatrix(new double[][] { { Math.cos(th), -Math.sin(th) }, { Math.sin(th), Math.cos(th) } },
				new double[] { 5, -7 }, s);
		Template b = a.clone();
		b.transform(m);
		double[][] R = new double[2][2];
		double[] T = new double[2];
		// rigidBodyFit returns the scale, 1.7 here, and fills R with the 0.3 rad rotation and T
		// with (5,-7). The final assertSame shows that it also moves a onto b.
		assertEquals(s, a.rigidBodyFit(b, R, T), 1e-4);
		assertEquals(Math.cos(th), R[0][0], 1e-5);
		assertEquals(Math.sin(th), R[1][0], 1e-5);
		assertEquals(-Math.sin(th), R[0][1], 1e-5);
		assertEquals(5, T[0], 1e-3);
		assertEquals(-7, T[1], 1e-3);
		assertSame(b, a, 1e-3);
	}

	@Test
	public void affineFitLandsTheThreePoints()
	{
		Template a = randomTemplate(new Random(3), 8);
		Template b = a.clone();
		b.transform(new float[][] { { 1.2f, 0.1f }, { -0.3f, 0.9f }, { 4, 6 } });
		// Three point pairs fix all six affine unknowns. b is an exact affine image of a, so
		// matching points 0, 1 and 5 must land every point.
		a.affineFit(b.getPoint(0), b.getPoint(1), b.getPoint(5), 0, 1, 5);
		assertSame(b, a, 1e-3);
	}

	@Test
	public void pcaParametersRoundTrip()
	{
		Random r = new Random(4);
		ArrayList<Template> tems = new ArrayList<Template>();
		Template base = randomTemplate(r, 7);
		// faces are a shape plus small differences
		for (int i = 0; i < 6; i++)
		{
			Template t = base.clone();
			for (Point2D.Float p : t.getPoints())
				p.setLocation(p.x + 3 * r.nextGaussian(), p.y + 3 * r.nextGaussian());
			tems.add(t);
		}
		PCA pca = new PCA();
		Template average = pca.build(tems, 2, null);
		Template t = tems.get(2).clone();
		t.transform(new float[][] { { 0.8f, 0.3f }, { -0.3f, 0.8f }, { 10, 3 } });

		Template u = average.clone();
		u.reconstructPCAandNorm(pca, average, t.getPCAandNormParameters(pca, average, 2, null), 2, null);
		assertSame(t, u, 0.5);

		Template v = average.clone();
		v.reconstructPCAandRB(pca, average, t.getPCAandRBparameters(pca, average));
		assertSame(t, v, 0.5);
	}

	/*
	 * A face drawn into img through m, and its template as the applets have it: the eyes 0 and 1
	 * eyeDx from the middle, an outline 2-95, the mouth 96 at mouthY with 97-99 about it
	 */
	static Template face(BufferedImage img, int eyeDx, int mouthY, float[][] m)
	{
		Graphics2D g = img.createGraphics();
		// AffineTransform takes m00, m10, m01, m11, m02, m12 in that order. So m[0] is the image
		// of the x axis, m[1] the image of the y axis and m[2] the shift, the same layout later
		// passed to t.transform(m).
		g.setTransform(new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]));
		g.setColor(new Color(220, 180, 150));
		g.fillOval(40, 20, 120, 160);
		g.setColor(Color.black);
		g.fillOval(94 - eyeDx, 74, 12, 12);
		g.fillOval(94 + eyeDx, 74, 12, 12);
		g.setColor(new Color(150, 30, 30));
		g.fillOval(80, mouthY - 5, 40, 10);
		Template t = new Template();
		// Points are placed in the untransformed 200x200 frame and moved by m only at the end, so
		// they follow the drawn eyes, outline ellipse (centre 100,100, radii 60 and 80) and mouth.
		t.addPoint(100 - eyeDx, 80);
		t.addPoint(100 + eyeDx, 80);
		for (int i = 0; i < 94; i++)
			t.addPoint((float) (100 + 60 * Math.cos(2 * Math.PI * i / 94)), (float) (100 + 80 * Math.sin(2 * Math.PI * i / 94)));
		t.addPoint(100, mouthY);
		t.addPoint(100, 105);
		t.addPoint(80, mouthY);
		t.addPoint(120, mouthY);
		t.transform(m);
		return t;
	}

	static double maxError(Template a, Template b)
	{
		double e = 0;
		for (int i = 0; i < a.size(); i++)
			e = Math.max(e, a.getPoint(i).distance(b.getPoint(i)));
		return e;
	}

	@Test
	public void fitPCAFindsAMovedFace() throws Exception
	{
		// a text model of the eye distance and the mouth height, as the applets read
		File f = Files.createTempFile("shape", ".pca").toFile();
		PrintStream ps = new PrintStream(f);
		ps.println("200 2 25 16");
		for (int k = 0; k < 400; k++)
			ps.print(k == 0 ? "-0.70710678 " : k == 2 ? "0.70710678 " : k == 393 || k == 397 || k == 399 ? "0.57735027 " : "0 ");
		ps.close();
		PCA pca = new PCA();
		assertTrue(pca.readText(f.toURI().toURL()));
		BufferedImage avImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), subImg = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Template average = face(avImg, 30, 140, new float[][] { { 1, 0 }, { 0, 1 }, { 0, 0 } });
		// a face of the model, turned, scaled and moved
		Template truth = face(subImg, 34, 143, new float[][] { { 1.2f, 0.1f }, { -0.1f, 1.2f }, { 40, 15 } });
		Template t = average.clone();
		// Only the eyes and the mouth centre are matched, so the outline and mouth corners start
		// off. fitPCA must cut the worst point error to under a third of that.
		t.affineFit(truth.getPoint(0), truth.getPoint(1), truth.getPoint(96), 0, 1, 96);
		double before = maxError(t, truth);
		FloatImage av = new FloatImage(), sub = new FloatImage();
		av.convertImage(avImg);
		sub.convertImage(subImg);
		t.fitPCA(av, sub, average, pca, 0, 1, 96);
		assertTrue(maxError(t, truth) + " after " + before, maxError(t, truth) < before / 3);
	}
}
