package Braratia;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;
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

	/* Blobs of growing strength at the points of t */
	static FloatImage blobs(Template t, int w, int h)
	{
		FloatImage f = new FloatImage(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int i = 0; i < t.size(); i++)
					f.set(x, y, f.get(x, y) + (float) ((10 + i) * Math.exp(-t.getPoint(i).distanceSq(x, y) / 50)));
		return f;
	}

	static double meanError(Template a, Template b)
	{
		double e = 0;
		for (int i = 0; i < a.size(); i++)
			e += a.getPoint(i).distance(b.getPoint(i)) / a.size();
		return e;
	}

	@Test
	public void fitPCAFindsAMovedFace()
	{
		Random r = new Random(5);
		Template base = randomTemplate(r, 12);
		ArrayList<Template> tems = new ArrayList<Template>();
		for (int i = 0; i < 10; i++)
		{
			Template t = base.clone();
			double m1 = 4 * r.nextGaussian(), m2 = 4 * r.nextGaussian();
			for (int j = 0; j < t.size(); j++)
				t.getPoint(j).setLocation(t.getPoint(j).x + m1 * Math.cos(j), t.getPoint(j).y + m2 * Math.sin(2 * j));
			tems.add(t);
		}
		PCA pca = new PCA();
		Template average = pca.build(tems, 2, null);
		// a face of the model, turned, scaled and moved
		Template face = base.clone();
		for (int j = 0; j < face.size(); j++)
			face.getPoint(j).setLocation(face.getPoint(j).x + 3 * Math.cos(j), face.getPoint(j).y - 3 * Math.sin(2 * j));
		face.transform(new float[][] { { 1.1f, 0.1f }, { -0.1f, 1.1f }, { 15, 10 } });
		Template t = average.clone();
		t.affineFit(face.getPoint(0), face.getPoint(1), face.getPoint(5), 0, 1, 5);
		double before = meanError(t, face);
		t.fitPCA(blobs(average, 130, 140), blobs(face, 180, 180), average, pca, 0, 1, 5);
		assertTrue(meanError(t, face) < before / 2);
	}
}
