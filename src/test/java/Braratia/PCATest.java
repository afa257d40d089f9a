/*
 * Checks principal component analysis. It builds a model from rows while filling in the mean, and
 * chooses the count by variance fraction. It reads back the binary, text and ini forms, and it
 * fits a shape model that leaves out pose. build puts coordinate j of sample i at (j, i) in the
 * data matrix and lets the model write the mean into the given array.
 */
package Braratia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Braratia.DataBase.iniFile;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class PCATest
{
	// variances 6, 3 and 1 along the three axes
	static final double[][] AXES = { { Math.sqrt(15), 0, 0 }, { -Math.sqrt(15), 0, 0 }, { 0, Math.sqrt(7.5), 0 }, { 0, -Math.sqrt(7.5), 0 },
			{ 0, 0, Math.sqrt(2.5) }, { 0, 0, -Math.sqrt(2.5) } };

	static PCA build(double[][] rows, double[] average)
	{
		BigMat data = new BigMat(rows[0].length, rows.length);
		for (int i = 0; i < rows.length; i++)
			for (int j = 0; j < rows[i].length; j++)
				data.put(j, i, rows[i][j]);
		PCA pca = new PCA();
		pca.buildPCAandAverage(data, average);
		return pca;
	}

	@Test
	public void pointsOnAPlaneComeBackWithTwoComponents()
	{
		double[][] rows = new double[7][];
		double[] mean = new double[3];
		for (int i = 0; i < rows.length; i++)
		{
			double a = i * 1.5 - 2, b = (i * i) % 5 - 1;
			// The offsets from (1, 2, 3) are (a, b, a + 2b), so every row lies on a plane, and two
			// components rebuild each row exactly.
			rows[i] = new double[] { 1 + a, 2 + b, 3 + a + 2 * b };
			for (int j = 0; j < 3; j++)
				mean[j] += rows[i][j] / rows.length;
		}
		double[] average = new double[3];
		PCA pca = build(rows, average);
		assertEquals(2, pca.getCount());
		assertArrayEquals(mean, average, 1e-9);
		for (double[] row : rows)
		{
			double[] w = pca.analyse(row, average);
			assertEquals(2, w.length);
			assertArrayEquals(row, pca.reconstruct(w, average), 1e-9);
		}
	}

	@Test
	public void countFollowsTheVarianceFraction()
	{
		PCA pca = build(AXES, new double[3]);
		assertArrayEquals(new double[] { 6, 3, 1 }, new double[] { pca.getD(0), pca.getD(1), pca.getD(2) }, 1e-9);
		// The variances total 10, so one component covers 0.6, two cover 0.9 and three cover all;
		// thus 0.85 needs two, 0.5 one and 0.95 three.
		pca.setCount(0.85f);
		assertEquals(2, pca.getCount());
		pca.setCount(0.5f);
		assertEquals(1, pca.getCount());
		pca.setCount(0.95f);
		assertEquals(3, pca.getCount());
	}

	@Test
	public void binaryAndTextFormsReadBack() throws Exception
	{
		PCA pca = build(AXES, new double[3]);
		File dir = Files.createTempDirectory("pca").toFile();
		String name = new File(dir, "model.pca").getPath();
		pca.writeBinary(name);
		PCA back = new PCA();
		// readBinary also takes a fraction, so 0.85 again keeps 2 components.
		back.readBinary(name, 0.85);
		assertEquals(2, back.getCount());
		assertEquals(3, back.getD(1), 1e-12);
		double[] v = { 1, -2, 3 }, zero = new double[3];
		// Sets the original to 2 components, so both analyse calls return vectors of the same
		// length.
		pca.setCount(2);
		assertArrayEquals(pca.analyse(v, zero), back.analyse(v, zero), 1e-12);

		// the text form the applets load, written out from the same model with exponents
		File text = new File(dir, "model.txt");
		PrintWriter pw = new PrintWriter(text);
		// The header is dimension 3 and count 2, then the variances in %e. Components use 17
		// digits so projections agree to 1e-12, and c.get(j, k) is coordinate j of component k.
		pw.printf("3 2%n%e %e%n", pca.getD(0), pca.getD(1));
		BigMat c = pca.getComponents();
		for (int k = 0; k < 2; k++)
			pw.printf("%.17E %.17E %.17E%n", c.get(0, k), c.get(1, k), c.get(2, k));
		pw.close();
		back = new PCA();
		back.readText(text.toURI().toURL());
		assertEquals(2, back.getCount());
		assertEquals(6, back.getD(0), 1e-5);
		assertArrayEquals(pca.analyse(v, zero), back.analyse(v, zero), 1e-12);
	}

	@Test
	public void iniFileReadsBack() throws Exception
	{
		PCA pca = build(AXES, new double[3]);
		pca.setCount(2);
		iniFile ini = new iniFile();
		ini.createBlock("Preprocessor", "PCAReducer");
		ini.enterBlock("Preprocessor");
		// The model is written inside the Preprocessor block, and reading it back must leave that
		// block current.
		pca.write(ini, "PCA");
		File f = File.createTempFile("pca", ".ini");
		ini.write(f);

		iniFile in = new iniFile(f);
		in.enterBlock("Preprocessor");
		PCA back = new PCA();
		back.read(in);
		assertEquals("Preprocessor", in.getBlockName());
		assertEquals(2, back.getCount());
		assertEquals(1, back.getD(2), 1e-9);
		double[] v = { 1, -2, 3 }, zero = new double[3];
		// Passing 3 projects on all three components, though the count read back is 2.
		assertArrayEquals(pca.analyse(v, zero, 3), back.analyse(v, zero, 3), 1e-9);
	}

	@Test
	public void shapeModelLeavesOutThePose()
	{
		// one way of changing shape (the mouth opening), each face turned, scaled and moved
		float[][] base = { { 30, 40 }, { 70, 40 }, { 50, 60 }, { 40, 80 }, { 60, 80 } };
		ArrayList<Template> templates = new ArrayList<Template>();
		for (int i = 0; i < 6; i++)
		{
			Template t = new Template();
			for (int j = 0; j < base.length; j++)
				t.addPoint(base[j][0], base[j][1] + (j > 2 ? 3 * i : 0));
			double a = 0.1 * i - 0.2, s = 1 + 0.05 * i;
			double[][] R = { { Math.cos(a), -Math.sin(a) }, { Math.sin(a), Math.cos(a) } };
			// The angle runs from -0.2 to 0.3, the scale from 1 to 1.25 and the shift is (5i,
			// -2i).
			t.transform(Template.calculateNormalisationMatrix(R, new double[] { 5 * i, -2 * i }, s));
			templates.add(t);
		}
		PCA pca = new PCA();
		Template average = pca.build(templates, 2, null);
		// beside it only the small change of the fitted scale with the opening
		assertTrue(pca.getD(1) < 0.01 * pca.getD(0));
		for (Template t : templates)
		{
			Template back = average.clone();
			// Each template's shape and pose parameters, rebuilt on a copy of the average, must
			// give its points back to within 1e-3.
			back.reconstructPCAandNorm(pca, average, t.getPCAandNormParameters(pca, average, 2, null), 2, null);
			assertArrayEquals(t.vectorise(false), back.vectorise(false), 1e-3);
		}
	}
}
