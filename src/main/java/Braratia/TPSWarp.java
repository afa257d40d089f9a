/*
 * Fits a thin-plate-spline map that sends source control points to destination control points,
 * then samples it at every pixel of a width-by-height grid. The public interpolate stores the
 * point pairs, and setup builds the (n+3)-square system from the source points and decomposes it.
 * Two back-substitutions against that one decomposition solve separate weight vectors for the x
 * and y outputs. calculate evaluates the map from those weights, so it only works after
 * interpolate has run; the private interpolate calls it per pixel and hands each result to set.
 * main drives a batch run over numbered image and template files.
 */
package Braratia;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.imageio.ImageIO;

public class TPSWarp extends Warp {

    /**
     * Built by setup together with svdV and singularValues; svdcmp fills those two, and all three
     * go to svbksb, so they must come from the same setup call.
     */
    private BigMat systemMatrix;
    private BigMat svdV;

    // workspace
    double singularValues[];
    /**
     * Entries 0..numPoints-1 weight each source point's kernel term; the last three are the
     * constant, x and y coefficients of the affine part. weightsY uses the same layout.
     */
    double weightsX[];
    double weightsY[];
    Point2D.Float[] source;
    Point2D.Float[] dest;
    int numPoints;

    public TPSWarp() {
        System.out.println("T");
        singularValues = null;
        systemMatrix = null;
        svdV = null;
        source = null;
        dest = null;
        weightsX = null;
        weightsY = null;
    }

    /**
     * Input and output grids share one size here; each shift array holds one float per pixel.
     */
    public TPSWarp(int xsize, int ysize) {
        System.out.println("T");
        twidth = xsize;
        width = xsize;
        theight = ysize;
        height = ysize;
        xshift = new float[width * height];
        yshift = new float[width * height];
        singularValues = null;
        systemMatrix = null;
        svdV = null;
        source = null;
        dest = null;
        weightsX = null;
        weightsY = null;
    }

    /**
     * Samples an xsize by ysize grid while keeping ow and oh separately in twidth and theight.
     */
    public TPSWarp(int xsize, int ysize, int ow, int oh) {
        System.out.println("T");
        width = xsize;
        height = ysize;
        twidth = ow;
        theight = oh;
        xshift = new float[width * height];
        yshift = new float[width * height];
        singularValues = null;
        systemMatrix = null;
        svdV = null;
        source = null;
        dest = null;
        weightsX = null;
        weightsY = null;
    }

    /**
     * Kernel of a squared distance, -r2*ln(r2), forced to 0 at r2 = 0 where ln gives negative
     * infinity and the product would be NaN. For r2 = 1 it is 0; for r2 = 4 it is -4*ln 4, about
     * -5.545. setup and calculate use the same kernel, so its sign is absorbed into the solved
     * weights.
     */
    private double radialBasis(double r2) {
        return (r2 == 0.0) ? 0.0 : -r2 * Math.log(r2);
    }

    /**
     * Sums each source point's kernel value times its weight, then adds the affine part from the
     * three trailing weights. Needs source, numPoints and both weight arrays from interpolate; the
     * kernel sums run in float although the weights are double.
     */
    float[] calculate(float x, float y) {
        float xs = 0, ys = 0;
        for (int i = 0; i < numPoints; i++) {
            float dx = source[i].x - x;
            float dy = source[i].y - y;
            float d = 1.000f * (dx * dx + dy * dy);
            float u = (float) radialBasis(d);
            xs += (float) (weightsX[i] * u);
            ys += (float) (weightsY[i] * u);
        }

        float X = (float) (weightsX[numPoints] + weightsX[numPoints + 1] * x
                + weightsX[numPoints + 2] * y + xs);
        float Y = (float) (weightsY[numPoints] + weightsY[numPoints + 1] * x
                + weightsY[numPoints + 2] * y + ys);

        float[] res = { X, Y };
        return res;
    }

    /**
     * Rows and columns 0..n-1 hold the symmetric matrix of kernel values of pairwise squared
     * distances, with a zero diagonal. The last three rows and columns hold 1, x and y for each
     * point, so the whole matrix stays symmetric before svdcmp decomposes it.
     */
    void setup() {
        numPoints = source.length;
        systemMatrix = new BigMat(numPoints + 3, numPoints + 3);
        svdV = new BigMat(numPoints + 3, numPoints + 3);
        singularValues = new double[numPoints + 3];
        // The old weights are dropped here and reallocated only later in interpolate, so calculate
        // must not be called in between.
        weightsX = weightsY = null;

        for (int j = 0; j < numPoints; j++) {
            systemMatrix.put(j, j, 0.0);
            // Only pairs with i > j are evaluated, and each value is mirrored across the diagonal.
            for (int i = j + 1; i < numPoints; i++) {
                double dx = source[i].x - source[j].x, dy = source[i].y
                        - source[j].y;
                double d = 1.0000 * (dx * dx + dy * dy);
                double u = radialBasis(d);
                systemMatrix.put(i, j, u);
                systemMatrix.put(j, i, u);
            }
        }

        // With the zero tail of the right-hand side, these rows force the kernel weights to sum to
        // zero and to have zero moments in x and y.
        for (int i = 0; i < numPoints; i++) {
            systemMatrix.put(i, numPoints, 1);
            systemMatrix.put(i, numPoints + 1, source[i].x);
            systemMatrix.put(i, numPoints + 2, source[i].y);
            systemMatrix.put(numPoints, i, 1);
            systemMatrix.put(numPoints + 1, i, source[i].x);
            systemMatrix.put(numPoints + 2, i, source[i].y);
        }

        if (!systemMatrix.svdcmp(svdV, singularValues))
            return;

    }

    /**
     * Fits the map that sends sp[i] to dp[i] for the first n pairs and fills the grid; always
     * returns true. The arrays keep the caller's Point2D objects rather than copies, so later
     * changes to those objects also change source and dest.
     */
    @Override
    public boolean interpolate(int n, Point2D.Float[] sp, Point2D.Float[] dp,
            boolean borders) {
        borders = false;
        int m;
        if (borders)
            m = n + 24;
        else
            m = n;
        source = new Point2D.Float[m];
        dest = new Point2D.Float[m];
        int i;
        for (i = 0; i < n; i++) {
            source[i] = sp[i];
            dest[i] = dp[i];
        }
        for (i = n; i < m; i++) {
            source[i] = new Point2D.Float();
            dest[i] = new Point2D.Float();
        }
        if (borders) {
            int xSplit = width / 6;
            int ySplit = height / 6;

            for (i = 0; i < 6; i++) {
                source[n + i + 6].x = dest[n + i + 6].x = source[n + i].x = dest[n
                        + i].x = i * xSplit;
                dest[n + i].y = source[n + i].y = 0;
                source[n + i + 6].y = dest[n + i + 6].y = height - 1;

                source[n + i + 18].x = dest[n + i + 18].x = source[n + i + 12].x = dest[n
                        + i + 12].x = 0;
                dest[n + i + 18].y = source[n + i + 12].y = dest[n + i + 18].y = source[n
                        + i + 12].y = i * ySplit;
                source[n + i + 18].x = dest[n + i + 18].x = width - 1;
            }

            source[n + 12].x = dest[n + 12].x = width - 1;
            source[n + 12].y = dest[n + 12].y = height - 1;
            n = n + 24;
        }
        // setup reads source, so it must follow the copy above.
        setup();
        // The destination coordinates fill the first n slots; the last three stay zero from Java's
        // array initialisation.
        double[] X = new double[n + 3];
        double[] Y = new double[n + 3];
        weightsX = new double[n + 3];
        weightsY = new double[n + 3];

        for (i = 0; i < n; i++) {
            X[i] = dest[i].x;
            Y[i] = dest[i].y;
        }

        // The x weights and then the y weights are solved against the same decomposition, with
        // 1.0e-5 as the threshold argument.
        systemMatrix.svbksb(singularValues, svdV, X, weightsX, 1.0e-5);
        systemMatrix.svbksb(singularValues, svdV, Y, weightsY, 1.0e-5);
        interpolate();
        return true;
    }

    /**
     * Samples integer pixel positions row by row, at width*height*numPoints kernel evaluations per
     * fit.
     */
    private void interpolate() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float[] u = calculate(x, y);
                set(x, y, u[0], u[1]);
            }
        }
    }

    /**
     * For each ordered pair of distinct indices 1 to 12 (132 runs), warps image i using templates
     * i and j and writes the result as JPEG. It also writes the per-pixel displacement,
     * calculate(x,y) minus (x,y), to an X file and a Y file: one text line per image row, values
     * separated by spaces.
     */
    public static void main(String[] args) throws IOException {
        int i, j;
        for (i = 1; i < 13; i++)
            for (j = 1; j < 13; j++) {
                if (i != j) {
                    BufferedImage bimg = ImageIO.read(new File("female" + i
                            + ".jpg"));

                    Template t1 = new Template();
                    t1.read("female" + i + ".tem");
                    Template t2 = new Template();
                    t2.read("female" + j + ".tem");

                    TPSWarp warp = new TPSWarp(bimg.getWidth(), bimg
                            .getHeight());

                    warp.interpolate(t1, t2, false, false);
                    BufferedImage bimg2 = warp.warpImage(bimg);
                    ImageIO.write(bimg2, "jpeg", new File("female" + i + "to"
                            + j + ".jpg"));

                    FileOutputStream fox = new FileOutputStream(new File("f"
                            + i + "f" + j + "X.txt"));
                    PrintStream psx = new PrintStream(fox);
                    FileOutputStream foy = new FileOutputStream(new File("f"
                            + i + "f" + j + "Y.txt"));
                    PrintStream psy = new PrintStream(foy);
                    float vals[];
                    // The map is evaluated again per pixel here rather than read back from the
                    // grid.
                    for (int y = 0; y < bimg.getHeight(); y++) {
                        for (int x = 0; x < bimg.getWidth(); x++) {
                            vals = warp.calculate(x, y);
                            vals[0] = vals[0] - (float) x;
                            vals[1] = vals[1] - (float) y;
                            psx.print(vals[0] + " ");
                            psy.print(vals[1] + " ");
                        }
                        psx.print("\n");
                        psy.print("\n");
                    }
                    psx.flush();
                    psx.close();
                    psy.flush();
                    psy.close();
                }
            }
    }

}
