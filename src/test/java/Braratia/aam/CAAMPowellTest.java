/*
 * Builds a small synthetic face model and runs CAAMPowell on it through StatsTestData, then checks
 * the CSV of per-point errors and the fitted templates it leaves in the folder. writeModel is
 * shared by both tests: it writes model.pca and a model.pci header plus its .fimg channel files
 * into the same temporary folder that FaceTestData.write fills. The second test reuses the same
 * model but rewrites the pairs list so each path starts with "./".
 */
package Braratia.aam;

import static org.junit.Assert.*;

import Braratia.FloatImage;
import Braratia.LinearWarp;
import Braratia.PCA;
import Braratia.PCI;
import Braratia.Template;
import Braratia.mdl.FaceTestData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import Braratia.Stats.StatsTestData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CAAMPowellTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J25: the templates fitted from the eyes and the per-point error rows, then the histograms. */
	@Test
	public void mainFitsEachFaceAndWritesItsErrors() throws Exception
	{
		File dir = tmp.getRoot();
		FaceTestData.write(dir, 48, 48, 4);
		writeModel(dir, 48, 48, 4);
		StatsTestData.run(dir, "Braratia.aam.CAAMPowell", "model.pci", "model.pca", "dat_with_ears.msk", "pairs.txt", "out.csv");
		List<String> rows = Files.readAllLines(new File(dir, "out.csv").toPath());
		assertEquals(6, rows.size());
		// Fields are split on ", ", so row 2 must hold 97 entries, the same count as the points in
		// the fitted template checked below.
		assertEquals(97, rows.get(2).split(", ").length);
		Template fitted = new Template();
		assertTrue(fitted.read(new File(dir, "powell_face3.tem").getPath()));
		assertEquals(97, fitted.size());
		assertTrue(new File(dir, "template_recon0.tem").exists());
	}

	/** J25 with list paths that begin with "./": each fitted template is written beside its template. */
	@Test
	public void mainReadsPathsBeginningWithADot() throws Exception
	{
		File dir = tmp.getRoot();
		FaceTestData.write(dir, 48, 48, 4);
		writeModel(dir, 48, 48, 4);
		List<String> pairs = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(dir, "pairs.txt").toPath()))
			pairs.add("./" + line.replace(" ", " ./"));
		Files.write(new File(dir, "dotpairs.txt").toPath(), pairs);
		StatsTestData.run(dir, "Braratia.aam.CAAMPowell", "model.pci", "model.pca", "dat_with_ears.msk", "dotpairs.txt", "out.csv");
		assertEquals(6, Files.readAllLines(new File(dir, "out.csv").toPath()).size());
		assertTrue(new File(dir, "powell_face3.tem").isFile());
	}

	/**
	 * Writes model.pca (the shape model of the n faces, by writeBinary) and model.pci in
	 * ImagePCA's layout: the faces warped to the shape model's average, their average and the
	 * components of PCI.build, each read back from reconstruct.
	 */
	public static void writeModel(File dir, int w, int h, int n) throws Exception
	{
		ArrayList<Template> tems = new ArrayList<Template>();
		for (int i = 0; i < n; i++)
			tems.add(FaceTestData.template(w, h, i));
		PCA pca = new PCA();
		// The average template that build returns is the target shape that every face is warped to
		// below.
		Template av = pca.build(tems, 2, null);
		pca.writeBinary(new File(dir, "model.pca").getPath());
		ArrayList<BufferedImage> warped = new ArrayList<BufferedImage>();
		for (int i = 0; i < n; i++)
		{
			// A new warp is made for each face, with source and destination both w x h, so no fit
			// carries over from the last face.
			LinearWarp warp = new LinearWarp(w, h, w, h, true);
			// Fits the warp from face i's template to the average shape, so warpImage gives that
			// face's pixels in the average shape.
			warp.interpolate(tems.get(i), av, false, true);
			warped.add(warp.warpImage(FaceTestData.face(w, h, i)));
		}
		PCI pci = new PCI();
		pci.build(warped, 0.95);
		av.write(new File(dir, "average.tem").getPath());
		try (PrintWriter pw = new PrintWriter(new File(dir, "model.pci")))
		{
			// The last header line is the component count, and one block follows per component.
			pw.println("Version 1\naverage.tem\naverageR.fimg\naverageG.fimg\naverageB.fimg\n" + pci.getCount());
			writeChannels(dir, "average", "", pci.getAverage());
			for (int i = 0; i < pci.getCount(); i++)
			{
				// Weight 1 on component i and 0 on all others picks out that component alone.
				float[] p = new float[pci.getCount()];
				p[i] = 1;
				FloatImage[] comp = pci.reconstruct(p);
				for (int k = 0; k < 3; k++)
					comp[k].subtract(pci.getAverage()[k]);
				writeChannels(dir, "pca", "" + i, comp);
				// Each component block is a "1.0" line and then its three file names, which match
				// what writeChannels writes, e.g. pcaR0.fimg.
				pw.println("1.0\npcaR" + i + ".fimg\npcaG" + i + ".fimg\npcaB" + i + ".fimg");
			}
		}
	}

	/**
	 * Writes name + R/G/B + suffix + ".fimg": ("average", "") gives averageR.fimg, as named in the
	 * header, and ("pca", "2") gives pcaR2.fimg.
	 */
	static void writeChannels(File dir, String name, String suffix, FloatImage[] fimg)
	{
		for (int k = 0; k < 3; k++)
			fimg[k].write(new File(dir, name + "RGB".charAt(k) + suffix + ".fimg").getPath());
	}
}
