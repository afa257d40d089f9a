/*
 * Runs the groupwise registration and specificity mains on small synthetic faces and checks the
 * files they leave in the temporary folder: per-level averages, warp fields, warp files, CSV rows
 * and reconstructed templates. writeWarps prepares twenty faces whose warps are known x shifts, so
 * the specificity tests can compare exact point positions. The last test checks that
 * multiScaleEdgeMDLFile reads back exactly what it writes, and the other tests depend on that.
 */
package Braratia.mdl;

import static org.junit.Assert.*;

import Braratia.MultiscaleWarp;
import Braratia.Template;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import Braratia.Stats.StatsTestData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J18 to J21: the registrations and the specificity tests on their warps. */
public class GroupwiseImageRegistrationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void registrationWritesAveragesAndWarpFields() throws Exception
	{
		File dir = tmp.getRoot();
		FaceTestData.write(dir, 32, 32, 3);
		StatsTestData.run(dir, "Braratia.mdl.GroupwiseImageRegistration", "list.txt");
		// Levels 0 to 3 must each leave a final average.
		for (int level = 0; level < 4; level++)
			assertTrue(new File(dir, "GIR_av_final" + level + ".jpg").exists());
		assertTrue(new File(dir, "GIR_warp_x0_2.fimg").exists());
		assertTrue(new File(dir, "GIR_warp_y3_2.fimg").exists());
		// The faces are registered: their spread about their average falls.
		double before = FaceTestData.spreadAndSharpness(dir, "face0.jpg", "face1.jpg", "face2.jpg")[0];
		// With a starting spread of 10, the warped faces must come in under 8.
		assertTrue(FaceTestData.spreadAndSharpness(dir, "GIR_awarped0.jpg", "GIR_awarped1.jpg", "GIR_awarped2.jpg")[0] < 0.8 * before);
	}

	@Test
	public void fileRegistrationWritesWarpsAndSmallerLevels() throws Exception
	{
		File dir = tmp.getRoot();
		FaceTestData.write(dir, 32, 32, 3);
		StatsTestData.run(dir, "Braratia.mdl.GroupwiseImageRegistrationFile", "list.txt");
		MultiscaleWarp warp = multiScaleEdgeMDLFile.readWarp(new File(dir, "warp2.warp").getPath());
		assertEquals(32, warp.getWidth());
		// Three nested small folders take the width from 32 to 4, which is 32 halved three times.
		assertEquals(4, multiScaleEdgeMDLFile.readWarp(new File(dir, "small/small/small/warp0.warp").getPath()).getWidth());
		assertTrue(new File(dir, "GIR_av_final0.jpg").exists());
	}

	/** Twenty faces, warp i a shift of face i by (i % 3 - 1, 0): warp 1 is the identity. */
	File writeWarps() throws Exception
	{
		File dir = tmp.getRoot();
		FaceTestData.write(dir, 32, 32, 20);
		for (int i = 0; i < 20; i++)
		{
			MultiscaleWarp w = new MultiscaleWarp(32, 32);
			// The third entry is the x shift i % 3 - 1, so faces 0, 1, 2 and 3 move by -1, 0, +1
			// and -1.
			w.setAffine(new double[] {1, 0, i % 3 - 1, 0, 1, 0});
			multiScaleEdgeMDLFile.writeWarp(w, new File(dir, "warp" + i + ".warp").getPath());
		}
		return dir;
	}

	@Test
	public void combinedFileSpecificityWritesOneRowPerComponentCount() throws Exception
	{
		File dir = writeWarps();
		StatsTestData.run(dir, "Braratia.mdl.SpecificityCombinedTestFile", "list.txt", "avg.tem", "out.csv");
		List<String> rows = Files.readAllLines(new File(dir, "out.csv").toPath());
		// This is one header row plus fifteen data rows, and the loop skips the header by starting
		// at index 1.
		assertEquals(16, rows.size());
		for (String row : rows.subList(1, 16))
		{
			double mean = Double.parseDouble(row.split(", ")[1]);
			// The mean is read from the second comma-separated column and must lie strictly
			// between 0 and 765, which is 255 times 3.
			assertTrue(mean > 0 && mean < 255 * 3);
		}
		// Faces are numbered 0 to 19, so synth19 belongs to the last one.
		assertTrue(new File(dir, "synth19.jpg").exists());
	}

	@Test
	public void combinedSpecificityWritesTheWarpedAverageTemplates() throws Exception
	{
		File dir = writeWarps();
		StatsTestData.run(dir, "Braratia.mdl.SpecificityCombinedTest", "list.txt", "avg.tem");
		Template av = new Template(), same = new Template(), moved = new Template();
		av.read(new File(dir, "avg.tem").getPath());
		same.read(new File(dir, "recon-pts1.tem").getPath());
		moved.read(new File(dir, "recon-pts2.tem").getPath());
		// Warp 1 has a shift of 0, so point 50 keeps the average's x; warp 2 shifts by +1, so its
		// x differs by exactly 1.
		assertEquals(av.getPoint(50).x, same.getPoint(50).x, 1e-3);
		assertEquals(1.0, Math.abs(moved.getPoint(50).x - av.getPoint(50).x), 1e-3);
		assertTrue(new File(dir, "recon-pts19.tem").exists());
	}

	@Test
	public void warpFileReadsBackTheWarp() throws Exception
	{
		MultiscaleWarp w = new MultiscaleWarp(8, 6);
		w.setAffine(new double[] {1.1, 0.2, -3, 0, 0.9, 2});
		String name = new File(tmp.getRoot(), "w.warp").getPath();
		multiScaleEdgeMDLFile.writeWarp(w, name);
		MultiscaleWarp r = multiScaleEdgeMDLFile.readWarp(name);
		// A delta of 0 means the file must carry every float exactly, including the far corner (7,
		// 5) of the 8 by 6 warp.
		assertArrayEquals(w.get(7, 5), r.get(7, 5), 0f);
		assertArrayEquals(w.xshift, r.xshift, 0f);
		assertArrayEquals(w.yshift, r.yshift, 0f);
	}
}
