/*
 * Runs the six FeaturesExtraction extractors on two synthetic normal-map tiles in a temporary
 * folder, then reads back each ARFF file and checks its row count, column count and label column,
 * and that the two tiles' features differ. Further tests check that readFolder returns subfolders
 * sorted by name and that computeSACImage fills its last row and column.
 */
package Geodesic;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeaturesExtractionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Data rows of an ARFF file, each split into its values. */
    static List<String[]> rows(File arff) throws Exception {
        List<String> lines = Files.readAllLines(arff.toPath());
        List<String[]> res = new ArrayList<String[]>();
        // Every line after the exact "@DATA" line is a row; with no such line indexOf gives -1 and
        // every line of the file is returned.
        for (String l : lines.subList(lines.indexOf("@DATA") + 1, lines.size())) {
            res.add(l.split(","));
        }
        return res;
    }

    /** J37: the six extractions main runs (its folders are fixed), on two 70x70 tiles. */
    @Test
    public void extractorsWriteOneRowPerTile() throws Exception {
        ArrayList<File> files = new ArrayList<File>();
        ArrayList<ArrayList<Float>> classes = new ArrayList<ArrayList<Float>>();
        for (int i = 0; i < 3; ++i) {
            classes.add(new ArrayList<Float>());
        }
        for (int t = 0; t < 2; t++) {
            File f = tmp.newFile("s_" + t + ".bmp");
            // Frequencies 0.2 and 0.3 give the two tiles different textures, which the final
            // assertion relies on.
            ImageIO.write(GeodesicPyramidTest.bumps(70, 70, 0.2 + 0.1 * t), "bmp", f);
            files.add(f);
            for (int i = 0; i < 3; ++i) {
                // Tile t gets label 1+t+i in class list i; the expected last column, 2+t, is the
                // list-1 value.
                classes.get(i).add((float) (1 + t + i));
            }
        }
        String out = tmp.getRoot().getPath() + "/";
        FeaturesExtraction.extract_tan_SAC(files, classes, 5, 3, out + "tan_SAC");
        FeaturesExtraction.extract_slant_tilt_SAC(files, classes, 5, 3, out + "slant_SAC");
        FeaturesExtraction.extract_tan_Gabor(files, classes, 5, 3, 1, 3, out + "tan_Gabor");
        FeaturesExtraction.extract_slant_tilt_Gabor(files, classes, 5, 3, 1, 3, out + "slant_Gabor");
        FeaturesExtraction.extract_tan_LBP(files, classes, 5, 12, 2, out + "tan_LBP");
        FeaturesExtraction.extract_slant_tilt_LBP(files, classes, 3, 12, 3, out + "slant_LBP");

        // 128 bins x 2 channels x levels (x 3 orientations for Gabor), then the label
        String[][] expect = {{"tan_SAC/sac_tan_p_r.arff", "769"}, {"slant_SAC/sac_slant_tilt_p.arff", "769"},
            {"tan_Gabor/gabor_tan_p_r.arff", "2305"}, {"slant_Gabor/gabor_slant_tilt_p.arff", "2305"},
            {"tan_LBP/rlpb_tan_p_r.arff", "513"}, {"slant_LBP/rlbp_slant_tilt_p.arff", "769"}};
        // Column counts work out as 128·2·3+1 = 769, 128·2·3·3+1 = 2305 for Gabor, and 128·2·2+1 =
        // 513 for tan_LBP, whose last argument is 2 where slant_LBP passes 3.
        for (String[] e : expect) {
            List<String[]> r = rows(new File(out + e[0]));
            assertEquals(e[0], 2, r.size());
            for (int t = 0; t < 2; t++) {
                assertEquals(e[0], Integer.parseInt(e[1]), r.get(t).length);
                assertEquals(e[0], String.valueOf(2 + t), r.get(t)[r.get(t).length - 1]);
            }
            // the two textures give different histograms
            int n = r.get(0).length - 1;
            // Labels are dropped before comparing, since they differ anyway.
            assertFalse(e[0], Arrays.equals(Arrays.copyOf(r.get(0), n), Arrays.copyOf(r.get(1), n)));
        }
    }

    /** Subject folders come back in name order, the order of the rating rows they pair with. */
    @Test
    public void readFolderListsSubjectsInNameOrder() throws Exception {
        // Single-digit names sort the same by text and by number, so the expected order is
        // unambiguous.
        List<String> names = Arrays.asList("s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9");
        File folder = tmp.newFolder("samples");
        for (String n : names) {
            new File(folder, n).mkdir();
        }
        List<String> got = new ArrayList<String>();
        for (File f : FeaturesExtraction.readFolder(folder.getPath())) {
            got.add(f.getName());
        }
        // List equality checks both count and order, so an extra entry or a different order fails.
        assertEquals(names, got);
    }

    /** The SAC image is computed up to its last row and column. */
    @Test
    public void sacFillsLastRowAndColumn() {
        MultiChannelFloatImage img = new MultiChannelFloatImage(12, 12, 1);
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                // (7x+3y) mod 5 takes values 0..4, so the image is not constant.
                img.set(x, y, new float[]{(x * 7 + y * 3) % 5});
            }
        }
        MultiChannelFloatImage sac = img.computeSACImage(2);
        for (int k = 0; k < 8; k++) {
            // Index 7 is the last of eight, so a 12-wide input with argument 2 is expected to give
            // an 8-wide result, nonzero along its last row and column.
            assertTrue(sac.get(7, k)[0] > 0);
            assertTrue(sac.get(k, 7)[0] > 0);
        }
    }
}
