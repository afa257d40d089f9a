/*
 * Fits a partial-least-squares model that relates a set of grayscale images to a matrix of
 * dependent variables, working on wavelet-style pyramids of the images rather than on raw pixels.
 * train standardises Y per column and each image per pixel, builds one pyramid per image from the
 * first two filters, and keeps those pyramids as residuals behind stubs. For each latent vector it
 * forms a unit weight pyramid, scores every image against it, writes the weight and loading
 * pyramids to files, and deflates both the image residuals and Y before the next vector. The share
 * of X and Y variance taken by each vector ends up in Variances.csv.
 */
package Braratia.Stats;

import Braratia.BigMat;
import Braratia.CSVFile;
import Braratia.DataBase.Batch;
import Braratia.DataBase.ImageIterator;
import Braratia.DataBase.TemparyFiles.FloatImageStub;
import Braratia.DataBase.TemparyFiles.PyramidStub;
import Braratia.DataBase.TemparyFiles.Stub;
import Braratia.DataBase.TemparyFiles.TemparyFileHandler;
import Braratia.DataBase.TemparyFiles.TemparyImageHandler;
import Braratia.Filter;
import Braratia.FloatImage;
import Braratia.Pyramid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WaveletPLS extends ImagePLS {

    /**
     * Seven fixed convolution kernels set up once by the constructor; train reaches them only
     * through the filters array.
     */
    protected Filter H1, H2, L1, L2, G, K1, K2;
    protected Filter filters[];
    /**
     * Indexed [dependent variable][0]; during one latent vector each entry holds the residual
     * pyramids summed with that variable's residual Y values as weights, and the array is set to
     * null once the loading pyramid has taken its level count.
     */
    protected Pyramid[][] Wpyr = null;
    /**
     * Weight and loading pyramids of the latent vector fitted most recently; both are replaced on
     * each pass of the latent-vector loop.
     */
    protected Pyramid wpyr = null, ppyr = null;

    public WaveletPLS() {
        // The H1 taps are 1, 4, 6, 4, 1 over 16 and sum to 1; every coefficient array here has
        // 2n+1 entries for Filter(n, ...).
        float hvals[] = {0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f};
        H1 = new Filter(2, hvals);
        // G keeps the magnitudes of H1 but flips the sign of the odd taps, so its taps sum to 0.
        float gvals[] = {0.0625f, -0.25f, 0.375f, -0.25f, 0.0625f};
        G = new Filter(2, gvals);
        float l1vals[] = {0.0625f, 0.5f, 1.375f, 0.5f, 0.0625f};
        L1 = new Filter(2, l1vals);
        float l2vals[] = {0.0625f, 0.5f, 1.6875f, 3.0f, 1.6875f, 0.5f, 0.0625f};
        L2 = new Filter(3, l2vals);
        float k1vals[] = {-0.0078125f, -0.03125f, 0.03125f, 0.28125f, 1.453125f, 0.28125f, 0.03125f, -0.03125f, -0.0078125f};
        K1 = new Filter(4, k1vals);
        float k2vals[] = {-0.0078125f, -0.03125f, -0.0078125f, 0.125f, 0.265625f, 1.3125f, 0.265625f, 0.125f, -0.0078125f, -0.03125f, -0.0078125f};
        K2 = new Filter(5, k2vals);
        float h2vals[] = {-0.125f, -0.125f, 0.625f, 1.25f, 0.625f, -0.125f, -0.125f};
        H2 = new Filter(3, h2vals);
        // The order fixes the indices train uses: filters[0] is H1 and filters[1] is G, and these
        // two are what every build_pyramid call receives.
        Filter filters[] = {H1, G, H2, L1, K1, L2, K2};
        this.filters = filters;
    }

    /**
     * Runs the whole fit in one call and returns false if a read or write throws. imageFiles and Y
     * must be set first, with Y read as get(variable, image), so Y needs one row per image in
     * iterator order.
     */
    @Override
    public boolean train(boolean stats) {
        try {
            // One latent vector is attempted per image, so 10 images allow up to 10 weight/loading
            // pairs.
            int noLatentVectors = imageFiles.size();
            int noEigens = Y.getWidth();
            varX = new double[noLatentVectors];
            varY = new double[noLatentVectors];
            double lastVarY = Double.MAX_VALUE;
            double lastVarX = Double.MAX_VALUE;
            double cumVarY = 0;
            double cumVarX = 0;
            TemparyImageHandler tempSpace = new TemparyImageHandler(imageFiles.getBaseDirectory());
            int levs = 1;

            // use an image iterator to iterate over the images
            // So long as they exist:
            int noImages = imageFiles.size();
            ImageIterator imageIter = imageFiles.getImageIterator();
            imageIter.setGrayScale(true);
            imageIter.setInterleave(false);

            FloatImageStub[] cachedImages = new FloatImageStub[imageFiles.size()];
            PyramidStub[] residualImages = new PyramidStub[imageFiles.size()];

            // Y is centred and scaled into Yresid column by column; Y itself stays as given, and
            // only the scaled copy is deflated later.
            BigMat Yresid = Y.copy();
            double[] meanY = new double[noEigens];
            double[] stdY = new double[noEigens];

            for (int i = 0; i < Y.getWidth(); i++) {
                meanY[i] = 0;
                for (int j = 0; j < Y.getHeight(); j++) {
                    meanY[i] += Y.get(i, j);
                }
                meanY[i] /= Y.getHeight();
            }

            for (int i = 0; i < Y.getWidth(); i++) {
                stdY[i] = 0;
                for (int j = 0; j < Y.getHeight(); j++) {
                    Yresid.put(i, j, (float) (Y.get(i, j) - meanY[i]));
                    stdY[i] += Yresid.get(i, j) * Yresid.get(i, j);
                }
                // Dividing by the row count gives the population standard deviation, so each
                // standardised column has a sum of squares equal to the number of images.
                stdY[i] /= Y.getHeight();
                stdY[i] = Math.sqrt(stdY[i]);
            }
            for (int i = 0; i < Y.getWidth(); i++) {
                double temp = 1 / stdY[i];
                for (int j = 0; j < Y.getHeight(); j++) {
                    Yresid.put(i, j, Yresid.get(i, j) * temp);
                }
            }
            // By that rule sumSqY is about variables times images: 3 variables over 10 images give
            // 30, up to float rounding in Yresid.
            double sumSqY = Yresid.sumSquares();
            double sumSqX = 0;

            // First pass:
            // calculate average etc
            int i = 0;
            while (imageIter.hasNext()) {
                FloatImage[] fimg = imageIter.next();
                if (i == 0) {
                    averageImage = new FloatImage(fimg[0].getWidth(), fimg[0].getHeight());
                    stdevImage = new FloatImage(fimg[0].getWidth(), fimg[0].getHeight());
                    float outW = Math.max(fimg[0].getWidth(), fimg[0].getHeight());
                    // levs is the floor of log2 of the larger side: a 256x200 image gives 8, and a
                    // 300x200 image also gives 8 since log2(300) is about 8.23.
                    levs = (int) (Math.log(outW) / Math.log(2));
                }
                averageImage.addToAverage(fimg[0], i);
                // After the loop stdevImage must hold the per-pixel mean of squares, since the
                // lines after the loop turn it into sqrt(E[x²] − mean²).
                stdevImage.addToVarianceSquared(fimg[0], i);
                // Images are cached as they are read so later passes need not walk the iterator
                // again; the arrays are sized from imageFiles.size(), so the iterator must yield
                // no more images than that.
                cachedImages[i] = new FloatImageStub(fimg[0]);
                i++;
            }

            FloatImage meanSq = averageImage.copy();
            meanSq.multiply(meanSq);
            stdevImage.subtract(meanSq);
            stdevImage.sqrt();
            // These go to relative paths in the working directory, as do all pyramid and CSV
            // outputs below.
            averageImage.write("average.fimg");
            stdevImage.write("stdev.fimg");

            // Determine initial residuals etc...
            for (int imageIndex = 0; imageIndex < noImages; imageIndex++) {
                // Each cached image is standardised per pixel and written back with update, so the
                // cache holds the standardised version. sumSqX is measured on that image's
                // pyramid, the same domain as the residuals.
                FloatImage fimg = cachedImages[imageIndex].get();
                fimg.subtract(averageImage);
                fimg.invScale(stdevImage);
                cachedImages[imageIndex].update(fimg);
                Pyramid pyr = new Pyramid();
                pyr.setImage(fimg);
                // One level fewer than levs is requested: with levs 8 the pyramid gets 7.
                pyr.build_pyramid(filters[0], filters[1], levs - 1);
                sumSqX += pyr.dotProduct(pyr);
                residualImages[imageIndex] = new PyramidStub(pyr);
            }
            // Now loop for each latent vector
            for (int l = 0; l < noLatentVectors; l++) {

                // Determine W's
                lambda = new double[noEigens];

                // After the next two loops Wpyr[e][0] equals the sum over images of Yresid(e,
                // image) times that image's residual pyramid.
                Wpyr = new Pyramid[noEigens][1];
                Pyramid fpyr = residualImages[0].get();
                for (int eigenIndex = 0; eigenIndex < noEigens; eigenIndex++) {

                    Wpyr[eigenIndex][0] = fpyr.copy(true);
                    Wpyr[eigenIndex][0].scale((float) Yresid.get(eigenIndex, 0));

                    // lambda[e] tracks the squared length of Wpyr[e][0]; for the first image alone
                    // that is y² times the image's own dot product.
                    lambda[eigenIndex] = Yresid.get(eigenIndex, 0) * Yresid.get(eigenIndex, 0) * fpyr.dotProduct(fpyr);

                }
                for (int imageIndex = 1; imageIndex < noImages; imageIndex++) {

                    fpyr = residualImages[imageIndex].get();

                    for (int j = 0; j < noEigens; j++) {

                        Pyramid temp = fpyr.copy(true);
                        temp.scale((float) Yresid.get(j, imageIndex));
                        // Expands |W + yf|² = |W|² + 2y f·W + y² f·f; the dot product with
                        // Wpyr[j][0] must be taken before the add on the next line, or the cross
                        // term would count this image twice.
                        lambda[j] += 2 * Yresid.get(j, imageIndex) * fpyr.dotProduct(Wpyr[j][0]) + Yresid.get(j, imageIndex) * Yresid.get(j, imageIndex) * fpyr.dotProduct(fpyr);
                        Wpyr[j][0].add(temp, true);
                    }
                }

                // The weight pyramid sums the per-variable pyramids, each weighted by its dot
                // product with that of the variable with the largest lambda, scaled to unit
                // length. It takes its level count from Wpyr[0][0] so every pyramid added to it
                // matches.
                wpyr = new Pyramid(averageImage.getWidth(), averageImage.getHeight(), Wpyr[0][0].levels);
                int off = 0;
                double highest = lambda[0];
                double sum = lambda[0];
                // off ends at the variable whose weight pyramid is longest; ties keep the lower
                // index because the test is strict.
                for (int j = 1; j < lambda.length; j++) {
                    if (lambda[j] > highest) {
                        off = j;
                        highest = lambda[j];
                    }
                    sum += lambda[j];
                }
                // Summing each W_e scaled by W_e·W_off applies the matrix Σ W_e W_eᵀ to W_off, one
                // power-iteration step starting from the longest weight pyramid.
                for (int eigenIndex = 0; eigenIndex < noEigens; eigenIndex++) {
                    Pyramid scaled = Wpyr[eigenIndex][0].copy(true);
                    scaled.scale((float) Wpyr[eigenIndex][0].dotProduct(Wpyr[off][0]));
                    wpyr.add(scaled, true);
                }

                double temp = Math.sqrt(wpyr.dotProduct(wpyr));
                // In this case varX[l] and varY[l] keep their initial 0, and Wpyr has not been
                // cleared yet, so its level count is still readable.
                if (temp == 0) {
                    // The residuals are used up: this latent vector and its loading stay zero.
                    wpyr = new Pyramid(averageImage.getWidth(), averageImage.getHeight(), Wpyr[0][0].levels);
                    wpyr.write(new File("w" + l + ".pyr"));
                    wpyr.write(new File("p" + l + ".pyr"));
                    continue;
                }
                // Scaling by 1/length makes w unit length, so each score below is a plain
                // projection of a residual onto w.
                wpyr.scale((float) (1 / temp));
                wpyr.write(new File("w" + l + ".pyr"));

                // determine T's
                double[] t = new double[noImages];
                double[] b = new double[noEigens];

                // ppyr must read its level count from Wpyr before Wpyr is cleared on the next
                // line.
                ppyr = new Pyramid(averageImage.getWidth(), averageImage.getHeight(), Wpyr[0][0].levels);
                Wpyr = null;
                // The inner loop repeats the same score and the same addition once per dependent
                // variable, which is why the normaliser below includes noEigens.
                for (int imageIndex = 0; imageIndex < noImages; imageIndex++) {
                    for (int j = 0; j < noEigens; j++) {
                        fpyr = residualImages[imageIndex].get();
                        t[imageIndex] = fpyr.dotProduct(wpyr);
                        fpyr.scale((float) t[imageIndex]);
                        ppyr.add(fpyr, true);
                    }
                }
                // Now normalise p
                temp = noEigens * Functions.dotProduct(t, t);
                // The loading pyramid is the score-weighted sum of residuals (summed once per
                // dependent variable above), divided by the squared score length.
                ppyr.scale((float) (1.0 / temp));

                ppyr.write(new File("p" + l + ".pyr"));

                // Now update Y and images.
                b = Yresid.multiplyTranspose(t);
                // Dividing by t·t turns b into per-variable coefficients on the scores; the Y
                // deflation below subtracts t[image] times b[j] from each entry.
                Functions.scaleInPlace(b, 1.0 / Functions.dotProduct(t, t));

                double thisVarX = 0;

                for (int imageIndex = 0; imageIndex < noImages; imageIndex++) {
                    fpyr = residualImages[imageIndex].get();
                    Pyramid tempImage = ppyr.copy(true);

                    tempImage.scale((float) t[imageIndex]);
                    // Each image loses t·p from its residual pyramid, which is stored back through
                    // the stub, so the next latent vector sees only what this one left.
                    fpyr.subtract(tempImage, true);
                    residualImages[imageIndex].update(fpyr);
                    thisVarX += fpyr.dotProduct(fpyr);
                    for (int j = 0; j < noEigens; j++) {
                        // Y is deflated in the same pass, image by image, with the rank-one term t
                        // times b.
                        Yresid.put(j, imageIndex, Yresid.get(j, imageIndex) - t[imageIndex] * b[j]);
                    }
                }

                // Each entry is the gain in explained fraction: with sumSqX 100, a residual of 60
                // after the first vector and 45 after the second give 0.4, then 0.55 − 0.4 = 0.15;
                // varY follows the same rule on Yresid.
                varX[l] = (sumSqX - thisVarX) / sumSqX - cumVarX;
                lastVarX = varX[l];
                cumVarX += lastVarX;
                varY[l] = (sumSqY - Yresid.sumSquares()) / sumSqY - cumVarY;
                lastVarY = varY[l];
                cumVarY += lastVarY;
            }
            // Cleanup runs only on the path that finishes the loop; an exception thrown earlier
            // skips it.
            tempSpace.cleanUp();
            double[][] tempMat = new double[2][varY.length];
            tempMat[0] = varX;
            tempMat[1] = varY;
            CSVFile tempOut = new CSVFile(tempMat);
            try {
                // Variances.csv gets two rows, the per-vector X fractions and then the Y
                // fractions; a failed write makes train return false.
                tempOut.write(new File("Variances.csv"), ",", false, false);
                return true;
            } catch (IOException ex) {
                System.out.println("Fail");
                return false;

            }

        } catch (FileNotFoundException ex) {
            // Either I/O failure is logged and reported as false.
            Logger.getLogger(WaveletPLS.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger(WaveletPLS.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    public static void main(String[] args) throws IOException {

        // set up the file handlers
        TemparyFileHandler tfh = new TemparyFileHandler("C:\\ProjectData\\patches\\temp\\");
        // The cache handler is registered before train builds any FloatImageStub or PyramidStub.
        Stub.setCacheHandler(tfh);
        WaveletPLS wpls = new WaveletPLS();
        Batch batch = new Batch();
        // args[0] names the batch file of images and args[1] a comma-separated file of dependent
        // variables with one row per image.
        batch.read(new File(args[0]));
        wpls.setIndependentData(batch);
        CSVFile dependentVariables = new CSVFile(new File(args[1]), ",", false);
        wpls.setDependentData(dependentVariables.getAsBigMat());
        wpls.train(true);
    }
}
