/*
 * Tests ASM against a model written into a temporary folder: an average template built by PCA from
 * six synthetic faces, the PCA in binary form, and a text .asm whose keys name those files. The
 * round trip checks that the keys read back and that a rotated, scaled and moved face rebuilds
 * from its pose and shape parameters within 0.05 per point. It also checks that a model without a
 * pca line fails to read. The second test checks replaceMean with and without normalisation.
 */
package Braratia;

import static org.junit.Assert.*;

import Braratia.mdl.FaceTestData;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The .asm shape model: read back from its parts, a template goes to pose and shape weights and
 * back; replaceMean puts a new average in the model's frame.
 */
public class ASMTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a model of six faces, normalisation 2, and returns the .asm file. */
	File writeModel(String parts) throws Exception
	{
		ArrayList<Template> tems = new ArrayList<Template>();
		for (int i = 0; i < 6; i++)
			tems.add(FaceTestData.template(64, 64, i));
		PCA pca = new PCA();
		// The file names written here are the ones the parts text refers to.
		pca.build(tems, 2, null).write(new File(tmp.getRoot(), "av.tem").getPath());
		pca.writeBinary(new File(tmp.getRoot(), "shape.pca").getPath());
		File asm = new File(tmp.getRoot(), "model.asm");
		try (PrintWriter pw = new PrintWriter(asm))
		{
			pw.println(parts);
		}
		return asm;
	}

	@Test
	public void readRoundTrip() throws Exception
	{
		File f = writeModel("template av.tem\npca shape.pca\nnormalisation 2\nnormpoints 3 7");
		ASM asm = new ASM();
		// A fraction of 1.0 keeps all the variance, so the face can be rebuilt closely.
		assertTrue(asm.read(f.getPath(), 1.0));
		assertEquals(2, asm.getNormalisation());
		assertArrayEquals(new int[] {3, 7}, asm.getNormalisationPoints());
		assertEquals(97, asm.getTemplate().size());

		Template t = FaceTestData.template(64, 64, 4);
		// The scaled rotation and the shift of (5, -3) are pose, which the normalisation
		// parameters must absorb.
		t.transform(new float[][] {{0.9f, 0.1f}, {-0.1f, 0.9f}, {5, -3}});
		float[] p = t.getPCAandNormParameters(asm.getPCA(), asm.getTemplate(), asm.getNormalisation(), asm.getNormalisationPoints());
		Template r = asm.getTemplate().clone();
		r.reconstructPCAandNorm(asm.getPCA(), asm.getTemplate(), p, asm.getNormalisation(), asm.getNormalisationPoints());
		for (int i = 0; i < t.size(); i++)
			assertEquals(0, t.getPoint(i).distance(r.getPoint(i)), 0.05);

		assertFalse(asm.read(writeModel("template av.tem\nnormalisation 2").getPath(), 1.0));
	}

	@Test
	public void replaceMeanNormalisesOnlyWhenAsked() throws Exception
	{
		ASM asm = new ASM();
		assertTrue(asm.read(writeModel("template av.tem\npca shape.pca\nnormalisation 2").getPath(), 0.9));
		Template old = asm.getTemplate(), moved = old.clone();
		moved.transform(new float[][] {{1.2f, 0}, {0, 1.2f}, {10, 4}});
		asm.replaceMean(moved, true);
		// With normalisation on, the moved mean is brought back into the model's frame, so point
		// 50 returns to its old place; with it off, the mean is kept as given.
		assertEquals(0, old.getPoint(50).distance(asm.getTemplate().getPoint(50)), 0.01);
		asm.replaceMean(moved, false);
		assertEquals(0, moved.getPoint(50).distance(asm.getTemplate().getPoint(50)), 0.01);
	}
}
