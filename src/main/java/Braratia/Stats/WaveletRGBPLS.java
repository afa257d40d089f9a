/*
 * Fits the same wavelet-pyramid partial-least-squares model as the grayscale version, but for
 * colour images whose three channels arrive interleaved in one float image. Mean and standard
 * deviation are taken on the interleaved image; each standardised image is then split into its
 * three channels, and each channel gets its own pyramid, kept as a residual behind a stub. Every
 * length, dot product and score sums over the three channel pyramids, so together they behave as
 * one long vector. Per latent vector, the weight and loading pyramids are written as one file per
 * channel, both residual sets are deflated, and explained-variance fractions go to Variances.csv.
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

public class WaveletRGBPLS extends ImagePLS {

    /**
     * Seven fixed kernels built by the constructor; train reaches them only through the filters
     * array, using entries 0 and 1.
     */
    protected Filter H1, H2, L1, L2, G, K1, K2;
    protected Filter filters[];
    /**
     * Indexed [dependent variable][channel]; during one latent vector each entry is the sum over
     * images of that channel's residual pyramid, weighted by the variable's residual Y value.
     */
    protected Pyramid[][] Wpyr = null;
    /**
     * Three-element arrays, one pyramid per channel, holding the weight and loading of the latent
     * vector fitted most recently.
     */
    protected Pyramid[] wpyr = null, ppyr = null;

    public WaveletRGBPLS() {
        // H1 taps are 1, 4, 6, 4, 1 over 16 and sum to 1; G below flips the sign of the odd taps
        // and sums to 0. Each array has 2n+1 entries for Filter(n, ...).
        float hvals[] = {0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f};
        H1 = new Filter(2, hvals);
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
        // The order fixes the indices: filters[0] is H1 and filters[1] is G, the pair every
        // build_pyramid call in train receives.
        Filter filters[] = {H1, G, H2, L1, K1, L2, K2};
        this.filters = filters;
    }

    /**
     * Runs the whole fit and returns false if a read or a pyramid write throws. imageFiles and Y
     * must be set first, with Y read as get(variable, image), so Y needs one row per image in
     * iterator order.
     */
    @Override
    public boolean train(boolean stats) {
        try {
            // Up to one latent vector per image: 10 images allow 10 weight/loading sets, each
            // written as three channel files.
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
            // Images arrive as colour and interleaved. The mean and stdev are taken on the
            // interleaved image; channels are split only when building pyramids, on which sumSqX
            // is measured.
            imageIter.setGrayScale(false);
            imageIter.setInterleave(true);

            FloatImageStub[] cachedImages = new FloatImageStub[imageFiles.size()];
            PyramidStub[][] residualImages = new PyramidStub[imageFiles.size()][3];

            // Yresid is a standardised copy of Y and is the one deflated later, while Y stays as
            // given.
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
                // standardised column's squares sum to the image count and sumSqY comes to about
                // variables times images, e.g. 2 × 12 = 24.
                stdY[i] /= Y.getHeight();
                stdY[i] = Math.sqrt(stdY[i]);
            }
            for (int i = 0; i < Y.getWidth(); i++) {
                double temp = 1 / stdY[i];
                for (int j = 0; j < Y.getHeight(); j++) {
                    Yresid.put(i, j, Yresid.get(i, j) * temp);
                }
            }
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
                    // width/3 is the width of one channel in the interleaved image, using integer
                    // division; a 768x256 interleaved image gives max(256, 256) = 256 and levs =
                    // 8.
                    float outW = Math.max(fimg[0].getWidth() / 3, fimg[0].getHeight());
                    levs = (int) (Math.log(outW) / Math.log(2));
                }
                averageImage.addToAverage(fimg[0], i);
                // stdevImage must hold the per-pixel mean of squares here, since the lines after
                // the loop turn it into sqrt(E[x²] − mean²).
                stdevImage.addToVarianceSquared(fimg[0], i);
                // Images are cached as they are read so later passes need not walk the iterator
                // again; the stub arrays are sized from imageFiles.size(), which the iterator must
                // not exceed.
                cachedImages[i] = new FloatImageStub(fimg[0]);
                i++;
            }

            FloatImage meanSq = averageImage.copy();
            meanSq.multiply(meanSq);
            stdevImage.subtract(meanSq);
            stdevImage.sqrt();
            // These, like every output below, go to relative paths in the working directory.
            averageImage.write("average.fimg");
            stdevImage.write("stdev.fimg");

            // Determine initial residuals etc...
            for (int imageIndex = 0; imageIndex < noImages; imageIndex++) {
                FloatImage fimg = cachedImages[imageIndex].get();
                fimg.subtract(averageImage);
                fimg.invScale(stdevImage);
                cachedImages[imageIndex].update(fimg);
                // Splitting follows standardisation, so each channel pyramid is built from
                // standardised values, and sumSqX sums over all three channels of every image.
                FloatImage rgb_fimg[] = FloatImage.deinterleaveImages(fimg);
                for (int j = 0; j < 3; j++) {
                    Pyramid pyr = new Pyramid();
                    pyr.setImage(rgb_fimg[j]);
                    // Each channel pyramid gets levs − 1 levels, e.g. 7 when levs is 8.
                    pyr.build_pyramid(filters[0], filters[1], levs - 1);
                    sumSqX += pyr.dotProduct(pyr);
                    residualImages[imageIndex][j] = new PyramidStub(pyr);
                }
            }
            // Now loop for each latent vector
            for (int l = 0; l < noLatentVectors; l++) {

                // Determine W's
                lambda = new double[noEigens];

                Wpyr = new Pyramid[noEigens][3];
                Pyramid fpyr[] = new Pyramid[3];
                for (int channel = 0; channel < 3; channel++) {
                    // The first image seeds Wpyr and lambda directly, so the later loop can add
                    // into existing pyramids from image 1 on.
                    fpyr[channel] = residualImages[0][channel].get();
                }

                for (int eigenIndex = 0; eigenIndex < noEigens; eigenIndex++) {
                    double dp = 0;
                    for (int j = 0; j < 3; j++) {
                        Wpyr[eigenIndex][j] = fpyr[j].copy(true);
                        Wpyr[eigenIndex][j].scale((float) Yresid.get(eigenIndex, 0));
                        dp += fpyr[j].dotProduct(fpyr[j]);
                    }
                    // lambda[e] tracks the squared length of variable e's weight across all
                    // channels; for one image it is y² times the summed channel self-dot-products.
                    lambda[eigenIndex] = Yresid.get(eigenIndex, 0) * Yresid.get(eigenIndex, 0) * dp;

                }
                for (int imageIndex = 1; imageIndex < noImages; imageIndex++) {
                    for (int j = 0; j < 3; j++) {
                        fpyr[j] = residualImages[imageIndex][j].get();
                    }

                    for (int j = 0; j < noEigens; j++) {
                        double fpyrDP = 0;
                        double wpyrDP = 0;
                        for (int k = 0; k < 3; k++) {   // loop over each channel
                            // The cross term f·W is read per channel before the add two lines
                            // below, so |W + yf|² = |W|² + 2y f·W + y² f·f counts this image only
                            // once.
                            wpyrDP += fpyr[k].dotProduct(Wpyr[j][k]);
                            Pyramid temp = fpyr[k].copy(true);
                            temp.scale((float) Yresid.get(j, imageIndex));
                            Wpyr[j][k].add(temp, true);
                            fpyrDP += fpyr[k].dotProduct(fpyr[k]);
                        }
                        lambda[j] += 2 * Yresid.get(j, imageIndex) * wpyrDP + Yresid.get(j, imageIndex) * Yresid.get(j, imageIndex) * fpyrDP;
                    }
                }

                wpyr = new Pyramid[3];
                for (int channel = 0; channel < 3; channel++) {
                    // All three channel pyramids share the level count of Wpyr[0][0]. A channel is a
                    // third of the interleaved average image's width.
                    wpyr[channel] = new Pyramid(averageImage.getWidth() / 3, averageImage.getHeight(), Wpyr[0][0].levels);
                }
                // off ends at the variable with the longest weight across channels; ties keep the
                // lower index because the test is strict.
                int off = 0;
                double highest = lambda[0];
                double sum = lambda[0];
                for (int j = 1; j < lambda.length; j++) {
                    if (lambda[j] > highest) {
                        off = j;
                        highest = lambda[j];
                    }
                    sum += lambda[j];
                }
                // Each variable's pyramids are weighted by their dot product, over the channels,
                // with those of the variable with the largest lambda.
                for (int eigenIndex = 0; eigenIndex < noEigens; eigenIndex++) {
                    // Summing W_e scaled by W_e·W_off applies Σ W_e W_eᵀ to W_off, one
                    // power-iteration step; one shared scale for all three channels keeps them
                    // acting as a single vector.
                    double scale = 0;
                    for (int j = 0; j < 3; j++) {
                        scale += Wpyr[eigenIndex][j].dotProduct(Wpyr[off][j]);
                    }
                    for (int j = 0; j < 3; j++) {
                        Pyramid scaled = Wpyr[eigenIndex][j].copy(true);
                        scaled.scale((float) scale);
                        wpyr[j].add(scaled, true);
                    }
                }
                double dp = 0;
                for (int channel = 0; channel < 3; channel++) {
                    dp += wpyr[channel].dotProduct(wpyr[channel]);
                }
                // temp is the length of the three channel pyramids taken together.
                double temp = Math.sqrt(dp);
                // varX[l] and varY[l] then keep their initial 0; Wpyr is not yet cleared, so its
                // level count is still readable.
                if (temp == 0) {
                    // The residuals are used up: this latent vector and its loading stay zero.
                    for (int channel = 0; channel < 3; channel++) {
                        wpyr[channel] = new Pyramid(averageImage.getWidth() / 3, averageImage.getHeight(), Wpyr[0][0].levels);
                        wpyr[channel].write(new File("w" + l + "_" + channel + ".pyr"));
                        wpyr[channel].write(new File("p" + l + "_" + channel + ".pyr"));
                    }
                    continue;
                }

                for (int channel = 0; channel < 3; channel++) {
                    // Every channel is divided by the same joint length, so w has unit length over
                    // the three channels combined.
                    wpyr[channel].scale((float) (1 / temp));
                    wpyr[channel].write(new File("w" + l + "_" + channel + ".pyr"));
                }

                // determine T's
                double[] t = new double[noImages];
                double[] b = new double[noEigens];

                ppyr = new Pyramid[3];
                for (int channel = 0; channel < 3; channel++) {
                    // ppyr takes its level count from Wpyr before Wpyr is cleared two lines below.
                    ppyr[channel] = new Pyramid(averageImage.getWidth() / 3, averageImage.getHeight(), Wpyr[0][0].levels);
                }
                Wpyr = null;
                for (int imageIndex = 0; imageIndex < noImages; imageIndex++) {
                    // The score and the additions repeat once per dependent variable, which the
                    // noEigens factor in the normaliser below offsets.
                    for (int j = 0; j < noEigens; j++) {
                        dp = 0.0;
                        for (int k = 0; k < 3; k++) {
                            fpyr[k] = residualImages[imageIndex][k].get();
                            dp += fpyr[k].dotProduct(wpyr[k]);
                        }
                        // The score is the image's projection onto w, summed over the three
                        // channels.
                        t[imageIndex] = dp;
                        for (int k = 0; k < 3; k++) {
                            fpyr[k].scale((float) t[imageIndex]);
                            ppyr[k].add(fpyr[k], true);
                        }
                    }
                }
                // Now normalise p
                // Every channel's loading is divided by the squared score length, as the residuals
                // were summed once per dependent variable above.
                temp = noEigens * Functions.dotProduct(t, t);
                for (int channel = 0; channel < 3; channel++) {
                    ppyr[channel].scale((float) (1.0 / temp));
                    ppyr[channel].write(new File("p" + l + "_" + channel + ".pyr"));
                }
                // Now update Y and images.
                b = Yresid.multiplyTranspose(t);
                // Dividing by t·t turns b into per-variable coefficients on the scores; the Y
                // deflation below subtracts t[image] times b[j] from each entry.
                Functions.scaleInPlace(b, 1.0 / Functions.dotProduct(t, t));

                double thisVarX = 0;

                for (int imageIndex = 0; imageIndex < noImages; imageIndex++) {
                    for (int j = 0; j < 3; j++) {
                        Pyramid tempFpyr = residualImages[imageIndex][j].get();
                        Pyramid tempImage = ppyr[j].copy(true);

                        tempImage.scale((float) t[imageIndex]);
                        // Each channel residual loses t·p for that channel and is stored back
                        // through its stub, so the next latent vector starts from what remains.
                        tempFpyr.subtract(tempImage, true);
                        residualImages[imageIndex][j].update(tempFpyr);
                        // thisVarX sums the remaining squares over every channel, matching how
                        // sumSqX was gathered.
                        thisVarX += tempFpyr.dotProduct(tempFpyr);
                    }
                    for (int j = 0; j < noEigens; j++) {
                        // Y is deflated in the same pass by t times b.
                        Yresid.put(j, imageIndex, Yresid.get(j, imageIndex) - t[imageIndex] * b[j]);
                    }
                }

                // Each entry is the gain in explained fraction: sumSqX 200 with 120 left after the
                // first vector and 90 after the second gives 0.4, then 0.55 − 0.4 = 0.15; varY
                // follows the same rule.
                varX[l] = (sumSqX - thisVarX) / sumSqX - cumVarX;
                lastVarX = varX[l];
                cumVarX += lastVarX;
                varY[l] = (sumSqY - Yresid.sumSquares()) / sumSqY - cumVarY;
                lastVarY = varY[l];
                cumVarY += lastVarY;
            }
            // Cleanup runs only when the loop finishes; an exception thrown earlier skips it.
            tempSpace.cleanUp();
            double[][] tempMat = new double[2][varY.length];
            tempMat[0] = varX;
            tempMat[1] = varY;
            CSVFile tempOut = new CSVFile(tempMat);
            try {
                // Two rows are written, X fractions then Y fractions. A failed write only prints
                // Fail, and the method still returns true below.
                tempOut.write(new File("Variances.csv"), ",", false, false);
            } catch (IOException ex) {
                System.out.println("Fail");

            }
            return true;
        } catch (FileNotFoundException ex) {
            // Either I/O failure is logged and returned as false.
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
        // The cache handler is registered before train creates any stub.
        Stub.setCacheHandler(tfh);
        WaveletRGBPLS wpls = new WaveletRGBPLS();
        Batch batch = new Batch();
        // args[0] names the batch of images and args[1] a comma-separated file of dependent
        // variables with one row per image.
        batch.read(new File(args[0]));
        wpls.setIndependentData(batch);
        CSVFile dependentVariables = new CSVFile(new File(args[1]), ",", false);
        wpls.setDependentData(dependentVariables.getAsBigMat());
        wpls.train(true);
    }
}
