/*
 * Builds normal maps from a synthetic bumpy surface and checks the pyramid passes: at each level
 * the log map against the Gaussian-weighted mean, and the normal map itself, are written as images
 * of the expected width before the map is reduced. A second test checks that the weighted mean of
 * a constant map keeps its direction.
 */
package Geodesic;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeodesicPyramidTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Encodes a bumpy surface's normals as RGB, as a captured normal map is stored. */
    static BufferedImage bumps(int w, int h, double f) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                double gx = -2 * f * Math.cos(f * x) * Math.cos(f * y);
                double gy = 2 * f * Math.sin(f * x) * Math.sin(f * y);
                double l = Math.sqrt(gx * gx + gy * gy + 1);
                // Each component in [-1, 1] maps to 0..255 by (c+1)·127.5; on a flat spot gx = gy
                // = 0 gives r = g = 127 and b = 255.
                int r = (int) ((gx / l + 1) * 127.5), g = (int) ((gy / l + 1) * 127.5), b = (int) ((1 / l + 1) * 127.5);
                im.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return im;
    }

    /** J38: the passes main makes (its input path is fixed), on a 40x30 normal map. */
    @Test
    public void passesWriteLogMapsAndReducedMaps() throws Exception {
        File in = tmp.newFile("capt.png");
        ImageIO.write(bumps(40, 30, 0.3), "png", in);
        NormalMap nm = new NormalMap();
        nm.read(in.getPath());
        float[] loFilt1 = GeodesicUtils.generateGaussian(11, 11);
        int[] widths = {40, 20, 10, 5};
        for (int i = 0; i < 4; i++) {
            NormalMap nmMean = nm.weightedMeanMap(loFilt1, 5, 11, 11, null, false);
            TangentMap tm = GeodesicUtils.log_Map(nm, nmMean);
            File t = new File(tmp.getRoot(), "tmp_" + i + ".bmp");
            File n = new File(tmp.getRoot(), "tmp_n_" + i + ".bmp");
            tm.writeImage(t.getPath(), 0.0f);
            nm.writeImage(n.getPath());
            assertEquals(widths[i], ImageIO.read(t).getWidth());
            assertEquals(widths[i], ImageIO.read(n).getWidth());
            // Each reduce halves the width, giving 40, 20, 10 and 5 over the four levels.
            nm = nm.reduce(loFilt1, 5, 11, 11);
        }
    }

    /** The Gaussian-weighted mean of a flat map points along its normal. */
    @Test
    public void flatMapHasZeroDetail() {
        NormalMap nm = new NormalMap(12, 12);
        float[] n = GeodesicUtils.normalize(new float[]{0.2f, -0.1f, 1});
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                nm.set(x, y, n);
            }
        }
        NormalMap mean = nm.weightedMeanMap(GeodesicUtils.generateGaussian(11, 11), 5, 11, 11, null, false);
        // Only the direction is compared, since the mean is normalized before the check, to within
        // 1e-5.
        assertArrayEquals(n, GeodesicUtils.normalize(mean.get(3, 7)), 1e-5f);
    }
}
