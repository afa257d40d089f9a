/*
 * Learns and applies a multilevel decomposition of three-channel images: each level filters every
 * image of the previous level into strided subbands, then projects the subband stack onto
 * principal components fitted to training images. train builds the model level by level, because
 * the inputs of level L are produced with the projections of the levels below it, and writeBinary
 * and readBinary store and restore it in one fixed order. decomposeWithPCA and reconstructWithPCA
 * are the forward and inverse transforms, built on filterImagesX/Y and their least-squares
 * inverses deconvolveX/Y. Both depend on meanImg and the per-level lists, which share one level
 * index and must stay the same length. The test and tuning routines wrap the transform in ADMM
 * loops for inpainting and compressive-sensing recovery, alternating a thresholded
 * decompose-reconstruct step with a data-consistency step.
 */
package zalbefen;

import Braratia.BigMat;
import Braratia.DoubleImage;
import Braratia.Filter;
import Braratia.PCA;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;
import java.util.Scanner;

import javax.imageio.ImageIO;

public class ZalbeFen {

    /**
     * Per level, a channels-by-channels matrix of summed products v[i]*v[j] over every training
     * pixel vector; completeLevelPCA rescales it into a covariance and eigendecomposes it.
     */
    public ArrayList<BigMat> levelCovars = new ArrayList<>();
    /**
     * Per level, the channel sums collected alongside the products above, divided into channel
     * means by completeLevelPCA; biases are derived from them and pcaReconstruct adds them back.
     */
    public ArrayList<double[]> levelMeans = new ArrayList<>();
    /**
     * Per level, the kept components, each a weight vector with one entry per input image of that
     * level; the number of components becomes the number of channels entering the next level.
     */
    LinkedList<LinkedList<double[]>> pcaComps = new LinkedList<>();
    /**
     * Per level and component, the weights dotted with the level mean; pcaProcess subtracts it, so
     * projecting x and subtracting the bias equals projecting x minus the mean.
     */
    LinkedList<double[]> biases = new LinkedList<>();
    /**
     * Per level, the square roots of the kept eigenvalues in selection order, so these are
     * standard deviations; smooth reads them to scale components.
     */
    LinkedList<double[]> variances = new LinkedList<>();
    /**
     * Per-level flag: when set, decomposition keeps the unfiltered image in the queue ahead of its
     * subbands and reconstruction blends it back in.
     */
    ArrayList<Boolean> skipLevels = new ArrayList<>();
    /**
     * Per-level downsampling factor for the filter matrices; the constructor sets 2 for every
     * level and readBinary overwrites the list with the stored values.
     */
    ArrayList<Integer> strideLevels = new ArrayList<>();

    /**
     * Per-pixel mean of each final projected component over the training list, one image per
     * component of the top level; its size also sets the default threshold array length in
     * decomposeWithPCA.
     */
    public LinkedList<DoubleImage> meanLowestLevel;
    /**
     * Per-pixel standard deviation, matching meanLowestLevel entry for entry.
     */
    public LinkedList<DoubleImage> sdLowestLevel;

    /**
     * Three per-channel mean images; decomposeWithPCA subtracts them first, reconstructWithPCA
     * adds them last, and their width fixes the working image size for most loaders.
     */
    public DoubleImage[] meanImg;

    /**
     * Number of levels train fits; after readBinary it can differ from levelCovars.size(), because
     * the stream stores the two counts separately.
     */
    int totalLevels;

    /**
     * Only skipLevels and strideLevels are sized here; every other per-level list stays empty
     * until train or readBinary fills it, so any level index later used by decompose or train must
     * be below levels.
     */
    public ZalbeFen(int levels) {
        totalLevels = levels;
        for (int i = 0; i < levels; i++) {
            skipLevels.add(false);
            strideLevels.add(2);
        }
    }

    /**
     * Serialises the model: totalLevels, the trained level count, and three mean images. Then, for
     * each level: its covariance, the length-prefixed mean, the component count with each
     * component length-prefixed, the bias, the variance, the skip flag and the stride. Last come
     * the lowest-level mean and SD images, with no count. readBinary reads in the same order, so a
     * change here needs the same change there. meanImg, meanLowestLevel and sdLowestLevel must be
     * set, and every per-level list must hold at least levelCovars.size() entries.
     */
    public void writeBinary(DataOutputStream dos) throws IOException {
        dos.writeInt(totalLevels);
        dos.writeInt(levelCovars.size());

        // Exactly three channel images are written without a count, matching the fixed three that
        // readBinary allocates.
        for (int i = 0; i < 3; i++) {
            meanImg[i].write(dos);
        }

        for (int i = 0; i < levelCovars.size(); i++) {
            levelCovars.get(i).writeBinary(dos);

            double[] mean = levelMeans.get(i);
            dos.writeInt(mean.length);
            // The mean values are also echoed to standard output as they are written; readBinary
            // prints the same values when loading, so the two outputs can be compared.
            System.out.println("Mean length = " + mean.length);
            for (int j = 0; j < mean.length; j++) {
                System.out.print(mean[j] + ", ");
                dos.writeDouble(mean[j]);
            }
            System.out.print("\n");

            LinkedList<double[]> comps = pcaComps.get(i);
            dos.writeInt(comps.size());
            for (int j = 0; j < comps.size(); j++) {
                double[] comp = comps.get(j);
                dos.writeInt(comp.length);
                for (int k = 0; k < comp.length; k++) {
                    dos.writeDouble(comp[k]);
                }
            }

            double[] bias = biases.get(i);
            dos.writeInt(bias.length);
            for (int j = 0; j < bias.length; j++) {
                dos.writeDouble(bias[j]);
            }

            double[] variance = variances.get(i);
            dos.writeInt(variance.length);
            for (int j = 0; j < variance.length; j++) {
                dos.writeDouble(variance[j]);
            }

            // Skip flag and stride are written only for trained levels, so settings for levels
            // beyond levelCovars.size() are not kept in the file.
            dos.writeBoolean(skipLevels.get(i));

            dos.writeInt(strideLevels.get(i));
        }

        // No count precedes these images; readBinary infers it from the component count of the
        // last level, so each list must hold exactly that many images or the reader falls out of
        // step.
        for (DoubleImage img : meanLowestLevel) {
            img.write(dos);
        }
        for (DoubleImage img : sdLowestLevel) {
            img.write(dos);
        }

        dos.flush();
    }

    /**
     * Rebuilds the model from a stream written by writeBinary, replacing every per-level list
     * rather than appending to it. totalLevels and the number of stored levels are read separately
     * and may differ.
     */
    public void readBinary(DataInputStream dis) throws IOException {
        totalLevels = dis.readInt();
        int levels = dis.readInt();

        meanImg = new DoubleImage[3];
        for (int i = 0; i < 3; i++) {
            meanImg[i] = new DoubleImage();
            meanImg[i].read(dis);
        }

        // Fresh lists mean that a model loaded over an already trained instance does not mix old
        // and new levels.
        levelCovars = new ArrayList<>();
        pcaComps = new LinkedList<>();
        levelMeans = new ArrayList<>();
        biases = new LinkedList<>();
        variances = new LinkedList<>();
        strideLevels = new ArrayList<>();
        skipLevels = new ArrayList<>();

        for (int i = 0; i < levels; i++) {
            BigMat covar = new BigMat();
            covar.readBinary(dis);
            levelCovars.add(covar);

            int len = dis.readInt();
            System.out.println("Mean length = " + len);
            double[] mean = new double[len];
            for (int j = 0; j < mean.length; j++) {
                mean[j] = dis.readDouble();
                System.out.print(mean[j] + ", ");
            }
            System.out.print("\n");
            levelMeans.add(mean);

            LinkedList<double[]> comps = new LinkedList<>();
            pcaComps.add(comps);
            int compssize = dis.readInt();
            for (int j = 0; j < compssize; j++) {
                int complen = dis.readInt();
                double[] comp = new double[complen];
                for (int k = 0; k < comp.length; k++) {
                    comp[k] = dis.readDouble();
                }
                comps.add(comp);
            }

            int blen = dis.readInt();
            double[] bias = new double[blen];
            biases.add(bias);
            for (int j = 0; j < bias.length; j++) {
                bias[j] = dis.readDouble();
            }

            int vlen = dis.readInt();
            double[] variance = new double[vlen];
            variances.add(variance);
            for (int j = 0; j < variance.length; j++) {
                variance[j] = dis.readDouble();
            }

            skipLevels.add(dis.readBoolean());

            strideLevels.add(dis.readInt());
        }

        // The lowest-level image count is not stored, so it is taken from the component count of
        // the last level read; with zero stored levels, getLast throws NoSuchElementException.
        int lowestLevelComps = pcaComps.getLast().size();
        meanLowestLevel = new LinkedList<>();
        sdLowestLevel = new LinkedList<>();
        for (int i = 0; i < lowestLevelComps; i++) {
            DoubleImage img = new DoubleImage();
            img.read(dis);
            meanLowestLevel.add(img);
        }
        for (int i = 0; i < lowestLevelComps; i++) {
            DoubleImage img = new DoubleImage();
            img.read(dis);
            sdLowestLevel.add(img);
        }
    }

    /**
     * Accumulates first and second moments for one level. At every pixel position, the vector of
     * that pixel across all channel images is added to mean, and its outer product to covar. The
     * sums stay unnormalised until completeLevelPCA divides them by the total vector count. Width
     * and height come from the first channel, so all channels must share that size.
     */
    public void addToLevelPCA(LinkedList<DoubleImage> channels, int level) {
        BigMat covar;
        double[] mean;
        // A level's accumulators are created on its first call and appended, so they sit at index
        // level only when levels are started in order 0, 1, 2.
        if (levelCovars.size() <= level) {
            covar = new BigMat(channels.size(), channels.size());
            levelCovars.add(covar);
            mean = new double[channels.size()];
            levelMeans.add(mean);
        } else {
            covar = levelCovars.get(level);
            mean = levelMeans.get(level);
        }

        DoubleImage fimg = channels.get(0);
        for (int y = 0; y < fimg.getHeight(); y++) {
            for (int x = 0; x < fimg.getWidth(); x++) {
                double vec[] = new double[channels.size()];
                for (int c = 0; c < channels.size(); c++) {
                    vec[c] = channels.get(c).get(x, y);
                }

                // Both (i, j) and (j, i) are added, so the matrix stays symmetric without a
                // separate mirror step. The work per pixel grows with the square of the channel
                // count, e.g. 729 additions for 27 channels.
                for (int j = 0; j < vec.length; j++) {
                    mean[j] += vec[j];
                    for (int i = 0; i < vec.length; i++) {
                        covar.add(i, j, vec[i] * vec[j]);
                    }
                }
            }
        }
    }

    /**
     * Turns one level's sums into PCA: mean = sum / count and covariance = E[v vᵀ] − mean meanᵀ.
     * It then eigendecomposes with jacobi, orders the eigenvalues with PCA.quickSort and keeps a
     * prefix of that order. count must equal the number of vectors addToLevelPCA summed, since
     * both mean and covariance are divided by it. Results are appended to pcaComps, biases and
     * variances, so levels must also be completed in order.
     */
    public void completeLevelPCA(int level, int count, int max, double varToExplain) {
        BigMat covar = levelCovars.get(level);
        double[] mean = levelMeans.get(level);

        for (int j = 0; j < mean.length; j++) {
            mean[j] /= count;
        }

        // Scaling by 1/count turns the summed products into E[v vᵀ] before the mean's outer
        // product is removed.
        covar.multiply(1.0 / count);
        for (int j = 0; j < mean.length; j++) {
            for (int i = 0; i < mean.length; i++) {
                covar.add(i, j, -mean[i] * mean[j]);
            }
        }

        double d[] = new double[mean.length];
        BigMat V = new BigMat(mean.length, mean.length);
        int[] nrot = new int[1];
        covar.jacobi(d, V, nrot);

        // order starts as the identity and is permuted together with d, so order[i] names the
        // column of V that belongs to the i-th eigenvalue after sorting.
        int[] order = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            order[i] = i;
        }

        PCA.quickSort(d, order, 0, d.length);

        double var = 0;
        int maxCount = 0;
        double totalVariance = 0;
        for (int i = 0; i < d.length; i++) {
            totalVariance += d[i];
        }
        // Components are taken from the front of the sorted d until the explained fraction reaches
        // varToExplain, the values run out, or max is reached. Example: d = 6, 3, 1 (total 10)
        // with varToExplain 0.9 gives 0.6, then 0.9, and stops at 2. train passes 1, so in effect
        // max and d.length set the count, unless the fractions reach 1 early, e.g. when trailing
        // eigenvalues are zero.
        while (var < varToExplain && maxCount < d.length && maxCount < max) {
            var += d[maxCount] / totalVariance;
            maxCount++;
        }
        double[] bias = new double[maxCount];
        double[] variance = new double[maxCount];
        LinkedList<double[]> pcaComponents = new LinkedList<>();

        for (int i = 0; i < maxCount; i++) {
            double[] weights = new double[mean.length];
            // Stored as a square root, i.e. a standard deviation; a slightly negative eigenvalue
            // from round-off gives NaN from Math.sqrt.
            variance[i] = Math.sqrt(d[i]);
            bias[i] = 0;
            for (int j = 0; j < mean.length; j++) {
                weights[j] = V.get(j, order[i]);
                // Folding weights·mean into bias lets pcaProcess work on uncentred data: w·x −
                // w·mean equals w·(x − mean).
                bias[i] += weights[j] * mean[j];
            }
            pcaComponents.add(weights);
        }
        pcaComps.add(pcaComponents);
        biases.add(bias);
        variances.add(variance);
    }

    /**
     * Runs the full PCA decomposition on every listed image, with the crop, resize and 1/256
     * scaling used in training, and gathers per-pixel statistics of each top-level component. The
     * mean and sd accumulators receive the running image count. The final loop treats the first as
     * the mean and the second as the mean of squares, and turns the second into sqrt(max(0, s −
     * m²)). pcaComps and meanImg must already be set; an empty list returns two empty lists. The
     * returned array holds {mean, sd}.
     */
    public LinkedList<DoubleImage>[] calculateMeanSDLowestLevel(String inputFileName, ArrayList<Filter> filters) throws IOException {
        Scanner sc = new Scanner(new File(inputFileName));
        int maxlev = pcaComps.size();

        int count = 0;
        // The working size is the mean image width, so input images are resized to the size the
        // model was trained on.
        int imsize = meanImg[0].getWidth();
        int compCount = pcaComps.get(pcaComps.size() - 1).size();

        LinkedList<DoubleImage> mean = new LinkedList<>();
        LinkedList<DoubleImage> sd = new LinkedList<>();

        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            Scanner sc2 = new Scanner(line);
            String fname = sc2.next();

            System.out.println(fname);

            BufferedImage bimg = ImageIO.read(new File(fname));
            DoubleImage[] fimg = new DoubleImage[3];
            for (int i = 0; i < 3; i++) {
                fimg[i] = new DoubleImage();
            }

            DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
            for (int i = 0; i < 3; i++) {
                fimg[i] = fimg[i].getSubImage(50, 50, 150, 150);
                fimg[i] = fimg[i].resize(imsize, imsize);
                fimg[i].scale(1 / 256.0);
            }

            LinkedList<DoubleImage> decomposed = decomposeWithPCA(fimg, filters, maxlev, false, false, 1);

            // The accumulators are created at the first image because their number and size are
            // known only after decomposition; the first output's width is used for both sides,
            // which assumes square outputs.
            if (mean.size() == 0) {
                int w = decomposed.peekFirst().getWidth();
                for (int i = 0; i < compCount; i++) {
                    mean.add(new DoubleImage(w, w));
                    sd.add(new DoubleImage(w, w));
                }
            }

            ListIterator<DoubleImage> meanIter = mean.listIterator();
            ListIterator<DoubleImage> sdIter = sd.listIterator();
            for (DoubleImage dimg : decomposed) {
                DoubleImage m = meanIter.next();
                DoubleImage s = sdIter.next();
                m.addToAverage(dimg, count);
                s.addToVarianceSquared(dimg, count);
            }
            count++;
        }
        sc.close();

        ListIterator<DoubleImage> meanIter = mean.listIterator();
        for(DoubleImage s : sd) {
            DoubleImage m = meanIter.next();
            for(int y = 0; y < s.getHeight(); y++) {
                for(int x = 0; x < s.getWidth(); x++) {
                    double mval = m.get_nocheck(x,y);
                    // Clamping at zero keeps round-off from taking the square root of a small
                    // negative variance.
                    s.set_nocheck(x, y, Math.sqrt(Math.max(0, s.get_nocheck(x, y) - mval * mval)));
                }
            }
        }
        
        return new LinkedList[]{mean, sd};
    }

    /**
     * Clamps every pixel of every decomposed image, in place, into mean ± scale·sd using the
     * matching entries of mean and sd. Example: m = 0.2, s = 0.1, scale 2 and value 0.7 give an
     * offset of 0.5, which is cut to 0.2, so the pixel becomes 0.4. The three lists are walked in
     * step, so mean and sd need at least as many images as decomposed, or next() throws
     * NoSuchElementException.
     */
    public void limitMeanSDLowestLevel(
            LinkedList<DoubleImage> decomposed,
            LinkedList<DoubleImage> mean,
            LinkedList<DoubleImage> sd,
            double scale) {
        ListIterator<DoubleImage> meanIter = mean.listIterator();
        ListIterator<DoubleImage> sdIter = sd.listIterator();
        int i = 0;
        for (DoubleImage dimg : decomposed) {
            DoubleImage m = meanIter.next();
            DoubleImage s = sdIter.next();
            for (int y = 0; y < s.getHeight(); y++) {
                for (int x = 0; x < s.getWidth(); x++) {
                    double mval = m.get_nocheck(x, y);
                    double sval = s.get_nocheck(x, y);
                    double dval = dimg.get_nocheck(x, y);
                    dval -= mval;
                    dval = dval > scale * sval ? scale * sval : dval;
                    dval = dval < -scale * sval ? -scale * sval : dval;
                    dval += mval;
                    dimg.set_nocheck(x, y, dval);
                }
            }
        }
    }

    /**
     * Projects a level's image stack onto its kept components: output i = Σ_j comp_i[j]·input_j −
     * bias[i], one image per component. Images are weighted in list order, so the input order must
     * match the order used when the level's covariance was accumulated, and there must be no more
     * inputs than entries in each component. Width and height come from the first input.
     */
    public LinkedList<DoubleImage> pcaProcess(LinkedList<DoubleImage> decomposed, int level) {
        LinkedList<DoubleImage> processed = new LinkedList<>();

        LinkedList<double[]> pcaComponents = pcaComps.get(level);
        double[] bias = biases.get(level);

        int w = decomposed.peekFirst().getWidth();
        int h = decomposed.peekFirst().getHeight();

        for (int i = 0; i < pcaComponents.size(); i++) {
            DoubleImage fimg = new DoubleImage(w, h);
            double[] comp = pcaComponents.get(i);
            int j = 0;
            for (DoubleImage filt : decomposed) {
                fimg.add(filt, comp[j]);
                j++;
            }

            fimg.subtract(bias[i]);

            processed.add(fimg);
        }

        return processed;
    }

    /**
     * Inverse of pcaProcess: output j = mean[j] + Σ_i comp_i[j]·input_i, giving back as many
     * images as the level had inputs before projection. For orthonormal components with all of
     * them kept, this undoes the projection exactly; with fewer kept, it returns the projection
     * onto the kept subspace plus the mean. Only the first pcaComponents.size() inputs are read.
     */
    public LinkedList<DoubleImage> pcaReconstruct(LinkedList<DoubleImage> decomposed, int level) {
        LinkedList<DoubleImage> processed = new LinkedList<>();

        LinkedList<double[]> pcaComponents = pcaComps.get(level);
        double[] bias = biases.get(level);

        int w = decomposed.peekFirst().getWidth();
        int h = decomposed.peekFirst().getHeight();

        int len = pcaComponents.get(0).length;
        double[] mean = levelMeans.get(level);

        // Each output starts as a constant image of its channel mean, which restores what the bias
        // removed.
        for (int i = 0; i < len; i++) {
            DoubleImage fimg = new DoubleImage(w, h);
            fimg.add(mean[i]);
            processed.add(fimg);
        }

        int j = 0;
        for (int i = 0; i < pcaComponents.size(); i++) {
            double[] comp = pcaComponents.get(i);
            DoubleImage filt = decomposed.get(i);
            for (j = 0; j < comp.length; j++) {
                DoubleImage fimg = processed.get(j);
                fimg.add(filt, comp[j]);
            }
        }

        return processed;
    }

    /**
     * Convenience form that applies one threshold to every top-level component. The array gets one
     * entry per image of meanLowestLevel when statistics are loaded, or 1000 entries otherwise,
     * which bounds how many components the clamp step can index.
     */
    public LinkedList<DoubleImage> decomposeWithPCA(
            DoubleImage[] img, ArrayList<Filter> filters, int maxlev, boolean leaveLast, boolean clampVariance, double clampVal) {
        int count = 1000;
        if (meanLowestLevel != null) {
            count = meanLowestLevel.size();
        }
        double[] threshval = new double[count];
        for (int i = 0; i < threshval.length; i++) {
            threshval[i] = clampVal;
        }
        return decomposeWithPCA(img, filters, maxlev, leaveLast, clampVariance, threshval);
    }

    /**
     * Forward transform. After meanImg is subtracted from copies of the inputs, decomposed serves
     * as a queue. Images are taken from the front and filtered along x, then y, into filters²
     * strided subbands appended at the back, while levCount counts them against levSize, the
     * current level's input count. When a level is used up, the queue holds only the next level's
     * images, which are first projected with the previous level's PCA. Example with 3 filters and
     * stride 2: three 64×64 channels become 27 subbands of 32×32, then K0 projected images, then
     * 9·K0 of 16×16.
     */
    public LinkedList<DoubleImage> decomposeWithPCA(
            DoubleImage[] img, ArrayList<Filter> filters, int maxlev, boolean leaveLast, boolean clampVariance, double[] threshVal) {
        LinkedList<DoubleImage> decomposed = new LinkedList<>();

        // mean subtraction
        for (int i = 0; i < img.length; i++) {
            DoubleImage sub = img[i].copy();
            sub.subtract(meanImg[i]);
            decomposed.add(sub);
        }

        int oldsize = 0;
        boolean newImg = false;
        double cv = 4.0;
        int level = 0;
        int levSize = img.length;
        int levCount = 0;

        DoubleImage fimg = new DoubleImage();
        while (level < maxlev) {
            fimg = decomposed.peekFirst();
            int size = fimg.getWidth();
            // True only at the top of the first iteration of a new level, when every image in the
            // queue belongs to it; levSize is then reset to the projected count so the end of this
            // level can be detected.
            if (levCount == levSize) {
                newImg = true;

                // PCA projection
                if (level >= 1) {
                    decomposed = pcaProcess(decomposed, level - 1);
                    if (clampVariance) {
                        int k = 0;
                        double[] variance = variances.get(level - 1);
                        for (DoubleImage dimg : decomposed) {
                            k++;
                        }
                    }
                }

                levSize = decomposed.size();
                levCount = 0;
            } else {
                newImg = false;
            }
            oldsize = size;

            boolean skip = skipLevels.get(level);

            // The image taken from the front is counted before it is filtered, so levCount equals
            // levSize right after the last input of a level has been split.
            fimg = decomposed.removeFirst();
            levCount++;

            // With skip set, the unfiltered image goes back on the queue ahead of its own
            // subbands, so it becomes one more input channel of the next level; reconstruction
            // removes it first for the same reason.
            if (skip) {
                decomposed.addLast(fimg);
            }

            int stride = strideLevels.get(level);
            // Every x-band is filtered along y, so the subbands arrive in order x-filter i,
            // y-filter j, i.e. at queue position i·F + j; reconstruction relies on that grouping.
            ArrayList<DoubleImage> xfilt = filterImagesX(fimg, filters, stride);
            for (int i = 0; i < xfilt.size(); i++) {
                ArrayList<DoubleImage> yfilt = filterImagesY(xfilt.get(i), filters, stride);
                for (int j = 0; j < yfilt.size(); j++) {
                    decomposed.addLast(yfilt.get(j));
                }
            }

            // The level counter moves on here, but the projection waits for the next iteration. So
            // when the loop ends at level == maxlev, the last level's subbands are still
            // unprojected. leaveLast returns them that way, which is what train feeds to
            // addToLevelPCA.
            if (levCount == levSize) {
                level++;
            }
        }

        // The top level is projected with the components of level maxlev − 1, so maxlev must be at
        // least 1 and no larger than the number of trained levels.
        if (!leaveLast) {
            decomposed = pcaProcess(decomposed, level - 1);
            if (clampVariance) {
                int k = 0;
                double[] variance = variances.get(level - 1);
                for (DoubleImage dimg : decomposed) {
                    // Component k is clamped with its own threshold threshVal[k], so the array
                    // needs at least as many entries as the top level has components.
                    dimg.softthreshold(threshVal[k], 0);
                    k++;
                }
            }
        }

        return decomposed;
    }

    /**
     * Starts the inverse from the top trained level, matching a decomposeWithPCA run with maxlev
     * equal to pcaComps.size() and leaveLast false.
     */
    public DoubleImage[] reconstructWithPCA(LinkedList<DoubleImage> decomposed, ArrayList<Filter> filters) {
        return reconstructWithPCA(decomposed, filters, pcaComps.size());
    }

    /**
     * Inverse transform from level startlev down to the channels. levCount starts equal to
     * levSize, so the first pass at once undoes the projection of level startlev − 1. Each outer
     * pass rebuilds one image. For each x-filter it takes an optional skipped original and then F
     * consecutive subbands, and least-squares inverts the y filtering. It then inverts the x
     * filtering of those F results and appends the image at the back. When a level's images are
     * all consumed, the queue holds only the rebuilt images, which are PCA-expanded in turn.
     */
    public DoubleImage[] reconstructWithPCA(LinkedList<DoubleImage> decomposed, ArrayList<Filter> filters, int startlev) {
        int oldsize = 0;
        boolean newImg = false;
        int level = startlev;
        int levSize = decomposed.size();
        int levCount = levSize;

        DoubleImage orig = null;
        boolean skip = false;
        int stride = 1;

        while (level >= 0) {
            ArrayList xfilt = new ArrayList<>();
            for (int i = 0; i < filters.size(); i++) {
                ArrayList<DoubleImage> yfilt = new ArrayList<>();
                int size = decomposed.getFirst().getWidth();
                if (levCount == levSize) {
                    levCount = 0;
                    level--;
                    if (level < 0) {
                        // Below level 0 there is no projection left to undo; leaving the inner
                        // loop here leaves xfilt incomplete, and the level check after the loop
                        // keeps it from being used.
                        break;
                    }

                    // PCA reconstruction
                    decomposed = pcaReconstruct(decomposed, level);

                    levSize = decomposed.size();
                    newImg = true;
                }
                oldsize = size;

                skip = skipLevels.get(level);
                stride = strideLevels.get(level);

                // The skipped original comes before the subbands of x-group 0 only, mirroring
                // decomposeWithPCA, which re-queued it once ahead of its subbands.
                if (skip && i == 0) {
                    orig = decomposed.removeFirst();
                    levCount++;
                }

                for (int k = 0; k < filters.size(); k++) {
                    yfilt.add(decomposed.removeFirst());
                    levCount++;
                }

                DoubleImage fimgx = deconvolveY(yfilt, filters, stride);
                xfilt.add(fimgx);
            }

            if (level >= 0) {
                DoubleImage fimg = deconvolveX(xfilt, filters, stride);

                if (skip) {
                    // With skip set, the rebuilt image is combined with the original kept during
                    // decomposition through addToAverage with count 1.
                    fimg.addToAverage(orig, 1);
                }

                decomposed.addLast(fimg);
            }
        }

        // The queue now holds the channel images. meanImg[i] is added to each in place, so there
        // must be no more images than mean images, which is three.
        DoubleImage[] returnVal = new DoubleImage[decomposed.size()];
        int i = 0;
        for (DoubleImage dimg : decomposed) {
            returnVal[i] = dimg;
            returnVal[i].add(meanImg[i]);
            i++;
        }

        return returnVal;
    }

    /**
     * Zeroes the entries of the data array whose magnitude is below meanSD[1], the second value
     * returned by getMeanAndSD.
     */
    public void threshold(DoubleImage fimg) {
        double[] meanSD = fimg.getMeanAndSD();
        double[] data = fimg.getData();
        for (int i = 0; i < data.length; i++) {
            if (Math.abs(data[i]) < meanSD[1] * 1) {
                data[i] = 0;
            }
        }
    }

    /**
     * Shrinks every value toward zero by maxVal − max, so the largest magnitude lands exactly on
     * max; values smaller than the shift become 0. Nothing changes when no magnitude exceeds max.
     * Example: data 3, −1, 0.5 with max 2 gives shift 1 and the result 2, 0, 0.
     */
    public void softThreshold(DoubleImage fimg, double max) {
        double[] data = fimg.getData();
        double maxVal = 0;
        for (int i = 0; i < data.length; i++) {
            if (Math.abs(data[i]) > maxVal) {
                maxVal = Math.abs(data[i]);
            }
        }
        if (maxVal < max) {
            return;
        }
        double shift = maxVal - max;
        for (int i = 0; i < data.length; i++) {
            if (Math.abs(data[i]) < shift) {
                data[i] = 0;
            } else if (data[i] > 0) {
                data[i] -= shift;
            } else {
                data[i] += shift;
            }
        }
    }

    /**
     * Soft-thresholds only when the image's spread exceeds sd, with threshold (spread − sd)·scale;
     * e.g. spread 0.3, sd 0.1 and scale 2 give 0.4.
     */
    public void softThresholdSD(DoubleImage fimg, double sd, double scale) {
        double[] meanSD = fimg.getMeanAndSD();
        double shift = meanSD[1] - sd;
        if (shift > 0) {
            fimg.softthreshold(shift * scale, 0);
        }
    }

    /**
     * Maps each pixel to tanh(scale·v), squashing values into (−1, 1); invSigmoid undoes this.
     */
    public void sigmoid(DoubleImage fimg, double scale) {
        for (int y = 0; y < fimg.getHeight(); y++) {
            for (int x = 0; x < fimg.getWidth(); x++) {
                double v = scale * fimg.get_nocheck(x, y);
                v = Math.tanh(v);
                fimg.set_nocheck(x, y, v);
            }
        }
    }

    /**
     * Inverse of sigmoid: atanh(v)/scale, computed as 0.5·(ln(1 + v) − ln(1 − v)). Example: scale
     * 2 and v = tanh(1) ≈ 0.7616 return 0.5.
     */
    public void invSigmoid(DoubleImage fimg, double scale) {
        for (int y = 0; y < fimg.getHeight(); y++) {
            for (int x = 0; x < fimg.getWidth(); x++) {
                double v = fimg.get_nocheck(x, y);
                // Values at or beyond ±1 are pulled to ±0.99999 because atanh is infinite at ±1
                // and undefined beyond.
                v = (v >= 1.0) ? 0.99999 : v <= -1.0 ? -0.99999 : v;
                v = 0.5 * (Math.log(v + 1) - Math.log(1 - v));
                fimg.set_nocheck(x, y, v / scale);
            }
        }
    }

    /**
     * Least-squares inverse of filterImagesX. It builds the same forward matrix M for the output
     * width and solves each row with (MᵀM)⁻¹Mᵀ, where invertSVD gets a tolerance of 1e-10. The F
     * input images are interleaved into one vector at index k + z·F, the layout filterImagesX
     * produced, and the result fills a row stride times wider. The matrices are rebuilt on every
     * call.
     */
    public DoubleImage deconvolveX(ArrayList<DoubleImage> images, ArrayList<Filter> filters, int stride) {
        DoubleImage output = new DoubleImage(images.get(0).getWidth() * stride, images.get(0).getHeight());
        BigMat mat = constructFilterMatrix(filters, output.getWidth(), stride);
        BigMat mT = mat.transposeCopy();
        BigMat mTm = mT.multiply(mat);
        BigMat inv = mTm.invertSVD(1e-10);
        BigMat deconv = inv.multiply(mT);
        double[] data = new double[deconv.getWidth()];
        for (int j = 0; j < output.getHeight(); j++) {
            for (int k = 0; k < images.size(); k++) {
                DoubleImage img = images.get(k);
                for (int z = 0; z < img.getWidth(); z++) {
                    // Example with F = 3: sample z of filter k goes to slot k + 3z, so slots 0, 1
                    // and 2 hold position 0 of the three bands.
                    data[k + z * filters.size()] = img.get_nocheck(z, j);
                }
            }

            double[] res = deconv.multiply(data);
            for (int i = 0; i < res.length; i++) {
                // The (float) cast rounds each reconstructed value to single precision before it
                // is stored.
                output.set_nocheck(i, j, (float) res[i]);
            }
        }

        return output;
    }

    /**
     * Same as deconvolveX, but along columns: output height is input height times stride, and each
     * column is solved with the pseudo-inverse of the y filter matrix.
     */
    public DoubleImage deconvolveY(ArrayList<DoubleImage> images, ArrayList<Filter> filters, int stride) {
        DoubleImage output = new DoubleImage(images.get(0).getWidth(), images.get(0).getHeight() * stride);
        BigMat mat = constructFilterMatrix(filters, output.getHeight(), stride);
        BigMat mT = mat.transposeCopy();
        BigMat mTm = mT.multiply(mat);
        BigMat inv = mTm.invertSVD(1e-10);
        BigMat deconv = inv.multiply(mT);
        double[] data = new double[deconv.getWidth()];
        for (int j = 0; j < output.getWidth(); j++) {
            for (int k = 0; k < images.size(); k++) {
                DoubleImage img = images.get(k);
                for (int z = 0; z < img.getHeight(); z++) {
                    data[k + z * filters.size()] = img.get_nocheck(j, z);
                }
            }

            double[] res = deconv.multiply(data);
            for (int i = 0; i < res.length; i++) {
                output.set_nocheck(j, i, (float) res[i]);
            }
        }

        return output;
    }

    /**
     * Applies the filter bank along each row. M maps a row of width W to F·W/stride coefficients,
     * where entry k + z·F is filter k at output position z; these are unpacked into F images of
     * width W/stride. Example: W = 64, stride 2 and F = 3 give a 96-entry result per row and three
     * 32-wide images.
     */
    public ArrayList<DoubleImage> filterImagesX(DoubleImage img, ArrayList<Filter> filters, int stride) {
        BigMat mat = constructFilterMatrix(filters, img.getWidth(), stride);
        ArrayList<DoubleImage> outputs = new ArrayList<>();
        for (int k = 0; k < filters.size(); k++) {
            outputs.add(new DoubleImage(img.getWidth() / stride, img.getHeight()));
        }

        double[] data = new double[img.getWidth()];
        for (int j = 0; j < img.getHeight(); j++) {
            for (int i = 0; i < data.length; i++) {
                data[i] = img.get_nocheck(i, j);
            }
            double[] res = mat.multiply(data);
            for (int k = 0; k < filters.size(); k++) {
                DoubleImage output = outputs.get(k);
                for (int z = 0; z < output.getWidth(); z++) {
                    output.set_nocheck(z, j, (float) res[k + z * filters.size()]);
                }
            }
        }

        return outputs;
    }

    /**
     * Column counterpart of filterImagesX: each column of height H yields F images of height
     * H/stride.
     */
    public ArrayList<DoubleImage> filterImagesY(DoubleImage img, ArrayList<Filter> filters, int stride) {
        BigMat mat = constructFilterMatrix(filters, img.getHeight(), stride);
        ArrayList<DoubleImage> outputs = new ArrayList<>();
        for (int k = 0; k < filters.size(); k++) {
            outputs.add(new DoubleImage(img.getWidth(), img.getHeight() / stride));
        }

        double[] data = new double[img.getHeight()];
        for (int j = 0; j < img.getWidth(); j++) {
            for (int i = 0; i < data.length; i++) {
                data[i] = img.get_nocheck(j, i);
            }
            double[] res = mat.multiply(data);
            for (int k = 0; k < filters.size(); k++) {
                DoubleImage output = outputs.get(k);
                for (int z = 0; z < output.getHeight(); z++) {
                    output.set_nocheck(j, z, (float) res[k + z * filters.size()]);
                }
            }
        }

        return outputs;
    }

    /**
     * Builds the forward filter-bank matrix for a signal of length width. For each output position
     * i (stepping by stride) and each filter k, one row holds the filter taps at positions i + j −
     * filter.m, folded back into range. Rows are ordered position-major, filter-minor, which sets
     * the interleaved layout used by the filter and deconvolve routines. Taps that fold onto the
     * same column are added, not overwritten.
     */
    public BigMat constructFilterMatrix(ArrayList<Filter> filters, int width, int stride) {
        int height = filters.size() * width / stride;
        BigMat mat = new BigMat(width, height);
        int row = 0;
        for (int i = 0; i < width; i += stride) {
            for (int k = 0; k < filters.size(); k++) {
                Filter filter = filters.get(k);
                for (int j = 0; j < filter.data.length; j++) {
                    // mirror the index at the borders
                    int J = i + j - filter.m;
                    // Reflection that repeats the edge sample: for width 8, index −1 maps to 0, −2
                    // to 1, 8 to 7 and 9 to 6; the modulo handles indices more than one period
                    // away. A constant signal therefore stays constant at the borders.
                    J = J < 0 ? -J - 1 : J;
                    J %= 2 * width;
                    J = J >= width ? 2 * width - J - 1 : J;
                    mat.put(J, row, mat.get(J, row) + filter.data[j]);
                }

                row++;
            }
        }
        return mat;
    }

    /**
     * Single-channel filter-bank decomposition without PCA: as long as the front image is wider
     * than minsize, it is split into filters² subbands added at the back of the queue. Because the
     * queue is processed breadth-first, every image of one size is split before the next size
     * starts. Example with 3 filters and stride 2: width 64 with minsize 8 goes 64→32→16→8 and
     * returns 9³ = 729 images of 8×8.
     */
    public LinkedList<DoubleImage> decompose(DoubleImage img, ArrayList<Filter> filters, int minsize) {
        LinkedList<DoubleImage> decomposed = new LinkedList<>();
        decomposed.add(img);
        int oldsize = 0;
        boolean newImg = false;
        int k = 0;
        int levCount = 0;
        int levSize = 1;
        int level = 0;

        while (decomposed.peekFirst().getWidth() > minsize) {
            DoubleImage fimg = decomposed.removeFirst();
            int size = fimg.getWidth();
            if (levCount == levSize) {
                newImg = true;
                levCount = 0;
                levSize = decomposed.size();

                level++;
            } else {
                newImg = false;
            }

            levCount++;

            oldsize = size;

            int stride = strideLevels.get(level);
            boolean skip = skipLevels.get(level);
            
            // With skip set, the unsplit image is re-queued ahead of its subbands, the order
            // reconstruct expects.
            if(skip) {
                decomposed.addLast(fimg);
            }

            ArrayList<DoubleImage> xfilt = filterImagesX(fimg, filters, stride);

            for (int i = 0; i < xfilt.size(); i++) {
                ArrayList<DoubleImage> yfilt = filterImagesY(xfilt.get(i), filters, stride);
                for (int j = 0; j < yfilt.size(); j++) {
                    decomposed.addLast(yfilt.get(j));
                }
            }
            k++;
        }

        return decomposed;
    }

    /**
     * Inverse of decompose. It first infers the top level from the image count. It then repeatedly
     * takes groups of filters² subbands, plus an original when skip is set, inverts the y and then
     * the x filtering, and appends the result, until one image is left.
     */
    public DoubleImage reconstruct(LinkedList<DoubleImage> decomposed, ArrayList<Filter> filters) {
        int oldsize = 0;
        boolean newImg = false;
        int levCount = 0;
        int levSize = decomposed.size();
        int level = -1;
        // Finds the smallest level whose cumulative fan-out reaches the image count: n grows by a
        // factor of F² (plus 1 for skipped levels) per level. Example: 729 images, F = 3 and no
        // skip give n = 9, 81, 729, and level ends at 2.
        for (int n = 1; n < levSize; level++) {
            n *= filters.size() * filters.size() + (skipLevels.get(level + 1) ? 1 : 0);
        }

        DoubleImage orig = null;
        
        boolean skip = false;
        int stride = 1;
        
        while (decomposed.size() > 1) {
            ArrayList xfilt = new ArrayList<>();
            for (int i = 0; i < filters.size(); i++) {
                ArrayList<DoubleImage> yfilt = new ArrayList<>();
                int size = decomposed.getFirst().getWidth();
                if (size != oldsize) {
                    newImg = true;
                }
                // Once the images of a level are used up, the queue holds only the rebuilt images
                // of the next coarser step, so levSize is reset to the queue size and level goes
                // down by one.
                if (levCount == levSize) {
                    levCount = 0;
                    levSize = decomposed.size();
                    level--;
                }
                oldsize = size;
                
                stride = strideLevels.get(level);
                skip = skipLevels.get(level);
                
                if(skip) {
                    orig = decomposed.removeFirst();
                    levCount++;
                }
                
                for(int z = 0; z < filters.size(); z++) {
                    yfilt.add(decomposed.removeFirst());
                    levCount++;
                }

                DoubleImage fimgx = deconvolveY(yfilt, filters, stride);
                xfilt.add(fimgx);
            }

            DoubleImage fimg = deconvolveX(xfilt, filters, stride);
            
            if(skip) {
                fimg.addToAverage(orig, 1);
            }
            
            decomposed.addLast(fimg);
        }

        // The single remaining image is the reconstruction.
        return decomposed.removeFirst();
    }

    /**
     * One feature per image, in queue order: the mean of its pixels as returned by getMean.
     */
    public static ArrayList<Double> averagePooling(LinkedList<DoubleImage> images) {
        ArrayList<Double> results = new ArrayList<>(images.size());
        int i = 0;
        for (DoubleImage fimg : images) {
            results.add((double) fimg.getMean());
        }

        return results;
    }

    /**
     * Concatenates the data arrays of all images in list order; the capacity is sized from the
     * first image, assuming all images share that size.
     */
    public static ArrayList<Double> vectorise(LinkedList<DoubleImage> images) {
        int w = images.get(0).getWidth();
        int h = images.get(0).getHeight();
        ArrayList<Double> results = new ArrayList<>(images.size() * w * h);

        for (DoubleImage fimg : images) {
            double data[] = fimg.getData();
            for (int i = 0; i < data.length; i++) {
                results.add((double) data[i]);
            }
        }

        return results;
    }

    /**
     * Uses a default working size of 64 by 64.
     */
    public void calculateMeanImage(String inputFileName) throws FileNotFoundException, IOException {
        calculateMeanImage(inputFileName, 64);
    }

    /**
     * Replaces meanImg with the running average of every listed image after the standard
     * preprocessing: crop with getSubImage(50, 50, 150, 150), resize to startsize, scale by 1/256.
     * addToAverage receives the number of images already seen. The first token of each line is the
     * path; a blank line makes next() throw NoSuchElementException.
     */
    private void calculateMeanImage(String inputFileName, int startsize) throws FileNotFoundException, IOException {
        int imcount = 0;

        meanImg = new DoubleImage[3];
        for (int i = 0; i < 3; i++) {
            meanImg[i] = new DoubleImage(startsize, startsize);
        }

        Scanner sc = new Scanner(new File(inputFileName));
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            Scanner sc2 = new Scanner(line);
            String fname = sc2.next();

            System.out.println(fname);

            BufferedImage bimg = ImageIO.read(new File(fname));
            DoubleImage[] fimg = new DoubleImage[3];
            fimg[0] = new DoubleImage();
            fimg[1] = new DoubleImage();
            fimg[2] = new DoubleImage();

            DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
            for (int i = 0; i < 3; i++) {
                // This crop, resize and scale must match the preprocessing in every later use of
                // the model, since decomposition subtracts meanImg pixel by pixel.
                fimg[i] = fimg[i].getSubImage(50, 50, 150, 150);
                fimg[i] = fimg[i].resize(startsize, startsize);
                fimg[i].scale(1 / 256.0);

                meanImg[i].addToAverage(fimg[i], imcount);
            }

            imcount++;
        }
        sc.close();
    }

    /**
     * Trains one level at a time, because the inputs of level L are produced with the fitted
     * projections of levels 0 to L − 1. Each level needs a full pass over the image list.
     * decomposeWithPCA with maxlev L + 1 and leaveLast true returns the raw level-L subbands,
     * addToLevelPCA sums them, and completeLevelPCA fits the components. After all levels, the
     * top-level statistics are gathered and the model is written to outputFileName. Skip flags and
     * strides keep their constructor values.
     */
    public void train(String inputFileName, String outputFileName, ArrayList<Filter> filters, int startsize) throws FileNotFoundException, IOException {
        int level = 0;
        int stride = strideLevels.get(0);
        // outsize tracks the subband side after each level's stride, so imcount·outsize² is the
        // number of pixel vectors summed for the level.
        int outsize = startsize / stride;

        levelCovars = new ArrayList<>();
        levelMeans = new ArrayList<>();
        biases = new LinkedList<>();
        variances = new LinkedList<>();
        pcaComps = new LinkedList<>();
        LinkedList<DoubleImage> decomposed = null;

        calculateMeanImage(inputFileName, startsize);

        while (level < totalLevels) {
            Scanner sc = new Scanner(new File(inputFileName));

            int imcount = 0;
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                Scanner sc2 = new Scanner(line);
                String fname = sc2.next();

                System.out.println(fname);

                BufferedImage bimg = ImageIO.read(new File(fname));
                DoubleImage[] fimg = new DoubleImage[3];
                fimg[0] = new DoubleImage();
                fimg[1] = new DoubleImage();
                fimg[2] = new DoubleImage();

                DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
                for (int i = 0; i < 3; i++) {
                    fimg[i] = fimg[i].getSubImage(50, 50, 150, 150);
                    fimg[i] = fimg[i].resize(startsize, startsize);
                    fimg[i].scale(1 / 256.0);
                }
                decomposed = decomposeWithPCA(fimg, filters, level + 1, true, false, 1);
                addToLevelPCA(decomposed, level);
                imcount++;
            }
            sc.close();

            // The component cap 3·(startsize/outsize)² equals the number of input values per
            // subband pixel. Example with startsize 64 and stride 2: level 0 has outsize 32 and
            // cap 12, level 1 has outsize 16 and cap 48, level 2 has outsize 8 and cap 192.
            // Because varToExplain is 1, the cap is the working limit.
            completeLevelPCA(level, imcount * outsize * outsize, 3 * (startsize / outsize) * (startsize / outsize), 1);
            int compcount = pcaComps.get(level).size();
            System.out.println("Completing level PCA " + level + " compcount " + compcount);

            level++;
            
            // The next level's stride is read only while such a level exists; after the last
            // level, outsize is divided once more with the old stride and is not used again.
            if(level < totalLevels) {
                stride = strideLevels.get(level);
            }
            outsize = outsize / stride;
        }
        
        // Every level must be fitted first, since these statistics are taken on the fully
        // projected output.
        LinkedList<DoubleImage>[] lowest = calculateMeanSDLowestLevel(inputFileName, filters);
        meanLowestLevel = lowest[0];
        sdLowestLevel = lowest[1];

        DataOutputStream dos = new DataOutputStream(new FileOutputStream(outputFileName));
        writeBinary(dos);
        dos.flush();
        dos.close();
    }

    /**
     * Grayscale feature extraction without PCA. Each image is resized to 64×64 without cropping,
     * decomposed down to 8×8 and pooled to one mean per subband. The result is written as a CSV
     * line of the path followed by the features. The image is also rebuilt and written as
     * recon<count>.fimg and recon<count>.jpg in the working directory.
     */
    public void calculateFeatureVectors(String inputFileName, String outputFileName, ArrayList<Filter> filters) throws FileNotFoundException, IOException {
        Scanner sc = new Scanner(new File(inputFileName));
        PrintWriter pw = new PrintWriter(new FileWriter(new File(outputFileName)));

        int count = 0;
        while (sc.hasNextLine()) {
            // Unlike the other loaders, this one uses the whole line as the path, so a path may
            // contain spaces here.
            String fname = sc.nextLine();

            System.out.println(fname);

            BufferedImage bimg = ImageIO.read(new File(fname));
            DoubleImage fimg = new DoubleImage();
            fimg.convertImage(bimg);
            fimg = fimg.resize(64, 64);
            fimg.scale(1 / 256.0);

            LinkedList<DoubleImage> decomposed = decompose(fimg, filters, 8);
            ArrayList<Double> featureVec = averagePooling(decomposed);

            pw.print(fname);
            for (double f : featureVec) {
                pw.print("," + f);
            }
            pw.print("\n");

            // The .fimg file is written before the image is scaled by 256, so it keeps the 0..1
            // range; the JPEG gets the same image on all three channels.
            DoubleImage recon = reconstruct(decomposed, filters);
            recon.write("recon" + count + ".fimg");
            recon.scale(256);
            bimg = DoubleImage.reconvertImage(recon, recon, recon);
            ImageIO.write(bimg, "jpg", new File("recon" + count + ".jpg"));

            count++;
        }

        pw.flush();
        pw.close();
    }

    /**
     * Colour feature extraction with the trained model. Each image is preprocessed as in training,
     * fully decomposed and projected, and pooled to one mean per top-level component. The
     * reconstruction is compared with the preprocessed input by PSNR with peak 1.0 and saved as
     * recon<count>.jpg. A model must be loaded or trained first.
     */
    public void calculateFeatureVectorsPCA(String inputFileName, String outputFileName, ArrayList<Filter> filters) throws FileNotFoundException, IOException {
        Scanner sc = new Scanner(new File(inputFileName));
        PrintWriter pw = new PrintWriter(new FileWriter(new File(outputFileName)));

        int maxlev = pcaComps.size();
        int imsize = meanImg[0].getWidth();
        int count = 0;
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            Scanner sc2 = new Scanner(line);
            String fname = sc2.next();

            System.out.println(fname);

            BufferedImage bimg = ImageIO.read(new File(fname));
            DoubleImage[] fimg = new DoubleImage[3];
            for (int i = 0; i < 3; i++) {
                fimg[i] = new DoubleImage();
            }
            DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
            for (int i = 0; i < 3; i++) {
                fimg[i] = fimg[i].getSubImage(50, 50, 150, 150);
                fimg[i] = fimg[i].resize(imsize, imsize);
                fimg[i].scale(1 / 256.0);
            }

            LinkedList<DoubleImage> decomposed = decomposeWithPCA(fimg, filters, maxlev, false, false, 1);
            ArrayList<Double> featureVec = averagePooling(decomposed);

            pw.print(fname);
            for (double f : featureVec) {
                pw.print("," + f);
            }
            pw.print("\n");

            DoubleImage[] recon = reconstructWithPCA(decomposed, filters);
            // fimg still holds the preprocessed input here, because decomposeWithPCA works on
            // copies.
            double psnr = PSNR(fimg, recon, 1.0);
            System.out.println("PSNR[" + count + "] = " + psnr);

            for (int i = 0; i < 3; i++) {
                recon[i].scale(256);
            }

            bimg = DoubleImage.reconvertImage(recon[0], recon[1], recon[2]);
            ImageIO.write(bimg, "jpg", new File("recon" + count + ".jpg"));

            count++;
        }

        pw.flush();
        pw.close();
    }

    /**
     * Decomposes with this model, soft-thresholds every top-level component with 2, and rebuilds
     * with target's inverse, writing tran<count>.jpg. Both models must agree on filters, level
     * layout and component counts for the coefficients to mean the same to target. Unlike the
     * other loaders, this one resizes without cropping.
     */
    public void testTransform(ZalbeFen target, String inputFileName, ArrayList<Filter> filters) throws FileNotFoundException, IOException {
        Scanner sc = new Scanner(new File(inputFileName));

        int maxlev = pcaComps.size();
        int count = 0;
        int imsize = meanImg[0].getWidth();
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            Scanner sc2 = new Scanner(line);
            String fname = sc2.next();

            System.out.println(fname);

            BufferedImage bimg = ImageIO.read(new File(fname));
            DoubleImage[] fimg = new DoubleImage[3];
            for (int i = 0; i < 3; i++) {
                fimg[i] = new DoubleImage();
            }
            DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
            for (int i = 0; i < 3; i++) {
                fimg[i] = fimg[i].resize(imsize, imsize);
                fimg[i].scale(1 / 256.0);
            }

            LinkedList<DoubleImage> decomposed = decomposeWithPCA(fimg, filters, maxlev, false, true, 2);
            DoubleImage[] recon = target.reconstructWithPCA(decomposed, filters);

            for (int i = 0; i < 3; i++) {
                recon[i].scale(256);
            }

            bimg = DoubleImage.reconvertImage(recon[0], recon[1], recon[2]);
            ImageIO.write(bimg, "jpg", new File("tran" + count + ".jpg"));
            count++;
        }
    }

    /**
     * Peak signal-to-noise ratio over all channels: the sse results are summed and divided by
     * width·height·channels of the first image, then PSNR = 10·log10(max²/mse). Example: mse 0.001
     * with max 1 gives 30 dB. Identical images give mse 0 and the value −1.
     */
    public static double PSNR(DoubleImage[] img1, DoubleImage[] img2, double max) {
        double psnr = 0, mse = 0;

        for(int k = 0; k < img1.length; k++) {
            mse += img1[k].sse(img2[k]);
        }

        mse /= img1[0].getWidth() * img1[0].getHeight() * img1.length;
        psnr = mse <= 0 ? -1 : 10 * Math.log10((max * max) / mse);

        return psnr;
    }

    /**
     * Maps a zero-centred image to 0..255 with zero at mid-grey and writes it as a JPEG. It then
     * undoes the add and the scale in reverse order, so the caller's image returns to its values
     * up to round-off.
     */
    public static void writeJpeg(DoubleImage dimg, String outName) throws IOException {
        dimg.scale(256);
        dimg.add(128);
        BufferedImage bimg = DoubleImage.reconvertImage(dimg, dimg, dimg);
        ImageIO.write(bimg, "jpg", new File(outName));
        dimg.add(-128);
        dimg.scale(1/256.0);
    }

    /**
     * Three-channel form: it scales by 256 with no offset, so it suits images in the 0..1 range,
     * and restores the scale afterwards; only the first three images are written.
     */
    public static void writeJpeg(DoubleImage[] dimg, String outName) throws IOException {
        for(int i = 0; i < dimg.length; i++) {
           dimg[i].scale(256);
        }
        BufferedImage bimg = DoubleImage.reconvertImage(dimg[0], dimg[1], dimg[2]);
        ImageIO.write(bimg, "jpg", new File(outName));
        for(int i = 0; i < dimg.length; i++) {
           dimg[i].scale(1/256.0);
        }
    }

    /**
     * Dense measurement matrix with d inputs, d being the product of dims, and m = ⌊d·ratio⌋
     * measurements, filled with standard Gaussian entries. The Random is unseeded, so each call
     * gives a different matrix, and the same A must be used to measure and to recover. Example:
     * dims 64, 64, 3 with ratio 0.1 give d = 12288 and m = 1228.
     */
    public BigMat compressiveSensingMatrix(int[] dims, double compressionRatio) {
        Random rand = new Random();
        int d = 1;
        for (int i = 0; i < dims.length; i++) {
            d *= dims[i];
        }

        int m = (int) (d * compressionRatio);
        BigMat A = new BigMat(d, m);
        for (int i = 0; i < d; i++) {
            for (int j = 0; j < m; j++) {
                A.put(i, j, rand.nextGaussian());
            }
        }
        return A;
    }

    public BigMat orthonormalCompressiveSensingMatrix(int[] dims, double compressionRatio) {
        int d = 1;
        for (int i = 0; i < dims.length; i++) {
            d *= dims[i];
        }

        int m = (int) (d * compressionRatio);

        return orthonormalCompressiveSensingMatrix(d, m);
    }

    /**
     * Fills m columns of length d one at a time with classical Gram–Schmidt: a Gaussian column,
     * minus its projections onto all earlier columns, normalised to length 1. m must not exceed d,
     * because more than d mutually orthogonal vectors of length d do not exist and the remaining
     * norm would shrink toward zero.
     */
    public BigMat orthonormalCompressiveSensingMatrix(int d, int m) {
        Random rand = new Random();
        BigMat A = new BigMat(d, m);

        for(int j = 0; j < m; j++) {
            System.out.println(j);
            for(int i = 0; i < d; i++) {
                A.put(i, j, rand.nextGaussian());
            }
            
            if(j > 0) {
                // All projection weights are computed from the fresh column before any of them is
                // subtracted.
                double[] w = new double[j];
                for(int k = 0; k < j; k++) {
                    for(int i = 0; i < d; i++) {
                        w[k] += A.get(i, j) * A.get(i, k);
                    }
                }
                
                for(int k = 0; k < j; k++) {
                    for(int i = 0; i < d; i++) {
                        A.add(i, j, -w[k] * A.get(i, k));
                    }
                }
            }
            
            double dp = 0;
            for(int i = 0; i < d; i++) {
                dp += A.get(i, j) * A.get(i, j);
            }
            dp = Math.sqrt(dp);
            for(int i = 0; i < d; i++) {
                A.put(i, j, A.get(i, j)/dp);
            }
        }
        return A;
    }

    /**
     * Builds m orthonormal columns of length d with a triangular pivot structure. The first d − m
     * rows are Gaussian, row i + d − m of column i holds a positive pivot, and the other entries
     * are zero. Column i is made orthogonal to each earlier column j by setting its entry in pivot
     * row j + d − m, then normalised. That row is zero in every column before j, so the adjustment
     * keeps the earlier orthogonality. Finally the result is mixed with a random m-by-m
     * orthonormal matrix through multiplyTranspose.
     */
    public BigMat orthoCompressiveSensingMatrix(int[] dims, double compressionRatio) {
        Random rand = new Random();
        int d = 1;
        for (int i = 0; i < dims.length; i++) {
            d *= dims[i];
        }

        int m = (int) (d * compressionRatio);
        BigMat A = new BigMat(d, m);
        for (int i = 0; i < d - m; i++) {
            for (int j = 0; j < m; j++) {
                A.put(i, j, rand.nextGaussian());
            }
        }

        // diagonal pivots
        for (int i = 0; i < m; i++) {
            double v = rand.nextGaussian();
            // Redrawing until the value exceeds 1e-10 makes every pivot positive and bounded away
            // from zero, so the later division by pivots is defined.
            while (v < 0.0000000001) {
                v = rand.nextGaussian();
            }
            A.put(i + d - m, i, v);
        }

        // Gram-Schmidt
        double sum = 0;
        for (int i = 0; i < d; i++) {
            sum += A.get(i, 0) * A.get(i, 0);
        }
        sum = Math.sqrt(sum);
        for (int i = 0; i < d; i++) {
            A.put(i, 0, A.get(i, 0) / sum);
        }

        for (int i = 1; i < m; i++) {
            System.out.println("i=" + i);
            for (int j = 0; j < i; j++) {
                // A pivot that has shrunk almost to zero is redrawn, and its column renormalised,
                // before it is used as a divisor.
                if (Math.abs(A.get(j + d - m, j)) < 0.000000000000001) {
                    double v = rand.nextGaussian();
                    while (v < 0.000000000000001) {
                        v = rand.nextGaussian();
                    }
                    A.put(j + d - m, j, v);

                    sum = 0;
                    for (int k = 0; k < d; k++) {
                        sum += A.get(k, j) * A.get(k, j);
                    }
                    sum = Math.sqrt(sum);
                    for (int k = 0; k < d; k++) {
                        A.put(k, j, A.get(k, j) / sum);
                    }
                }

                double dp = 0;
                for (int k = 0; k < d; k++) {
                    dp += A.get(k, j) * A.get(k, i);
                }
                // Entry p = j + d − m starts at zero in column i, so setting it to −dp/A[p][j]
                // makes the dot product with column j exactly dp − dp = 0.
                A.put(j + d - m, i, -dp / A.get(j + d - m, j));
            }
            sum = 0;

            for (int k = 0; k < d; k++) {
                sum += A.get(k, i) * A.get(k, i);
            }
            sum = Math.sqrt(sum);
            for (int k = 0; k < d; k++) {
                A.put(k, i, A.get(k, i) / sum);
            }
        }

        BigMat B = orthonormalCompressiveSensingMatrix(m, m);
        A = B.multiplyTranspose(A);

        return A;
    }

    /**
     * Deterministic measurement matrix of Fourier-like columns. Column 0 is the constant 1/√d, and
     * each odd column j holds sin(2πij/d), followed by cos(2πij/d) in column j + 1, so each pair
     * shares frequency j. Example for m = 4: constant, sin f=1, cos f=1, sin f=3.
     */
    public BigMat regularOrthoCompressiveSensingMatrix(int[] dims, double compressionRatio) {
        Random rand = new Random();
        int d = 1;
        for (int i = 0; i < dims.length; i++) {
            d *= dims[i];
        }

        int m = (int) (d * compressionRatio);
        BigMat A = new BigMat(d, m);

        for (int i = 0; i < d; i++) {
            A.put(i, 0, 1.0 / Math.sqrt(d));
        }
        
        for (int j = 1; j < m; j += 2) {
            System.out.println(j);
            for (int i = 0; i < d; i++) {
                A.put(i, j, Math.sin(i * j * 2 * Math.PI / d));
            }
            
            // When m is even, the last pair ends after its sine, so no column m is written.
            if(j+1 >= m) {
                break;
            }
            
            for (int i = 0; i < d; i++) {
                A.put(i, j+1, Math.cos(i * j * 2 * Math.PI / d));
            }
        }

        A.normaliseRows();
        return A;
    }

    /**
     * Inpainting test with the trained model. Each image is preprocessed to 64×64. A random
     * rectangle is replaced by pure noise with mask 0, and the rest gets Gaussian noise of 0.01
     * with mask 1. Holes are then filled by initialiseSat, and admm restores the image. PSNR
     * against the clean copy is printed, and the original, noisy, filled, restored and residual
     * images are written as JPEGs prefixed with outputBaseName. The model's mean images must be 64
     * wide, since decomposition subtracts them pixel by pixel.
     */
    public void testDenoisePCA(String inputFileName, String outputBaseName, ArrayList<Filter> filters) throws FileNotFoundException, IOException {
        Scanner sc = new Scanner(new File(inputFileName));

        int count = 0;
        int maxlev = pcaComps.size();
        int channels = 3;
        int imsize = 64;

        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            Scanner sc2 = new Scanner(line);
            if(!sc2.hasNext()) {
                continue;
            }
            String fname = sc2.next();

            System.out.println(fname);

            BufferedImage bimg = ImageIO.read(new File(fname));
            DoubleImage[] fimg = new DoubleImage[channels];
            DoubleImage[] orig = new DoubleImage[channels];
            for (int i = 0; i < channels; i++) {
                fimg[i] = new DoubleImage();
            }
            DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
            for (int i = 0; i < channels; i++) {
                fimg[i] = fimg[i].getSubImage(50, 50, 150, 150);
                fimg[i] = fimg[i].resize(imsize, imsize);
                fimg[i].scale(1 / 256.0);
                orig[i] = fimg[i].copy();
            }
            writeJpeg(fimg, outputBaseName + "_orig2_" + count +".jpg");

            Random rand = new Random();

            double noiseLev = 0.01;
            DoubleImage[] mask = new DoubleImage[channels];
            for (int i = 0; i < channels; i++) {
                mask[i] = new DoubleImage(imsize, imsize);
            }
            // With imsize 64, start is 16 and wid is 12, so the rectangle's corner lies in 16..31
            // and its sides in 12..23, which keeps it inside the image (31 + 23 = 54).
            int start = imsize / 4;
            int wid = (imsize - start) / 4;
            Rectangle rect = new Rectangle(
                    start + rand.nextInt(start),
                    start + rand.nextInt(start),
                    wid + rand.nextInt(wid),
                    wid + rand.nextInt(wid));
            for (int i = 0; i < channels; i++) {
                for (int y = 0; y < fimg[i].getHeight(); y++) {
                    for (int x = 0; x < fimg[i].getWidth(); x++) {
                        if (rect.contains(x, y)) {
                            fimg[i].set(x, y, noiseLev * rand.nextGaussian());
                            mask[i].set(x, y, 0);
                        } else {
                            fimg[i].set(x, y, fimg[i].get(x, y) + noiseLev * rand.nextGaussian());
                            mask[i].set(x, y, 1);
                        }
                    }
                }
            }

            writeJpeg(fimg, outputBaseName +"_noisy2_" + count +".jpg");

            DoubleImage[] interp = new DoubleImage[channels];
            for (int i = 0; i < channels; i++) {
                interp[i] = initialiseSat(fimg[i], mask[i]);
            }
            writeJpeg(interp, outputBaseName +"_interp_" + count +".jpg");

            // lambda 0.3 weighs the decomposed estimate against the observed pixels, rho 0.001
            // sets the shrink threshold rho/lambda, and noiseLev is passed as noiseSigma.
            DoubleImage[][] result = admm(interp, mask, noiseLev, 0.3, 0.001, filters);
            DoubleImage[] recon = result[0];
            fimg = result[1];

            double psnr = PSNR(orig, recon, 1.0);
            System.out.println("PSNR[" + count + "] = " + psnr);

            writeJpeg(recon, outputBaseName +"_recon2_" + count +".jpg");
            writeJpeg(fimg, outputBaseName +"_fimg2_" + count +".jpg");

            DoubleImage[] noise = result[2];
            for(int i = 0; i < channels; i++) {
                // The residual is zero-centred, so 0.5 is added to place it in the middle of the
                // JPEG range.
                noise[i].add(0.5);
            }
            writeJpeg(noise, outputBaseName +"_noise_" + count +".jpg");

            count++;
        }
    }

    /**
     * Singular value soft-thresholding of the image stack, seen as a matrix with one image per
     * row, done through its Gram matrix. The eigenvalues of the dot-product matrix are the squared
     * singular values. Each singular value w is shrunk to max(0, w − lambda), and the images are
     * recombined with V·diag(max(0, w − lambda)/w)·Vᵀ. Example: w = 0.5 with lambda 0.2 gives
     * factor 0.6, and w ≤ 0.2 removes that direction.
     */
    public LinkedList<DoubleImage> nuclearNormMin(LinkedList<DoubleImage> decomposed, double lambda) {
        BigMat outer = new BigMat(decomposed.size(), decomposed.size());
        int k = 0;
        
        double s_n = 0.2;
        
        for(DoubleImage dimg : decomposed) {
            // Only pairs with k ≤ i are computed; each dot product is written to both symmetric
            // positions.
            for(int i = k; i < decomposed.size(); i++) {
                DoubleImage dimg2 = decomposed.get(i);
                double dp = dimg.dotProduct(dimg2);
                outer.put(i,  k, dp);
                outer.put(k, i, dp);
            }
            
            k++;
        }
        
        double d[] = new double[decomposed.size()];
        int[] nrot = new int[1];
        BigMat V = new BigMat(decomposed.size(), decomposed.size());
        outer.jacobi(d, V, nrot);
        
        double[] w = new double[decomposed.size()];
        int width = decomposed.get(0).getWidth();
        int height = decomposed.get(0).getHeight();
            
        for(int i = 0; i < w.length; i++) {
            w[i] = Math.sqrt(Math.max(0, d[i]));
            // The 1e-20 floor avoids 0/0 when a singular value is zero; in that case the numerator
            // is already 0.
            d[i] = Math.max(0, w[i] - lambda) / (Math.max(w[i], 1e-20));
        }
        
        // Output i = Σ_j (V·diag·Vᵀ)[i][j]·image_j, so the images are recombined, not rebuilt from
        // scratch.
        // jacobi leaves the eigenvectors in V's rows: its transpose holds them in columns
        outer = V.transposeCopy().multiplyDiagonal(d);
        outer = outer.multiplyOtherTranspose(V.transposeCopy());
        
        LinkedList<DoubleImage> processed = new LinkedList<>();
        
        for(int i = 0; i < outer.getWidth(); i++) {
            DoubleImage fimg = new DoubleImage(width, height);
            int j = 0;
            for(DoubleImage filt : decomposed) {
                fimg.add(filt, outer.get(i, j));
                j++;
            }
            processed.add(fimg);
        }

        return processed;
    }

    /**
     * Compressive-sensing test: a Gaussian A with ratio 0.1 measures each preprocessed image, and
     * ADMM recovers the image from the measurements alone. When lambdas is null, per-iteration
     * thresholds and per-component gains are first tuned on the images listed in tune.txt, and
     * admmNN is used. Otherwise plain admm runs with the given thresholds. PSNR of the
     * data-consistent estimate is printed and the results are written as JPEGs.
     */
    public void testCompressiveSensingPCA(
            String inputFileName, String outputBaseName, ArrayList<Filter> filters, ArrayList<double[]> lambdas) throws FileNotFoundException, IOException {
        Scanner sc = new Scanner(new File(inputFileName));

        int count = 0;
        int maxlev = pcaComps.size();
        int channels = 3;
        double rho = 1.0;
        double lambda = 0.1;
        double s = 1.0;
        int imsize = meanImg[0].getWidth();
        int[] dims = new int[]{imsize, imsize, 3};
        int its = 30;

        BigMat A = compressiveSensingMatrix(dims, 0.1);
        
        System.out.println("Created CS matrix");
        
        // The z-update later computes (r − pIAAt·A·r)/(rho + s). By the matrix inversion identity
        // this equals (AᵀA + (rho + s)I)⁻¹r when pIAAt is Aᵀ(AAᵀ + (rho + s)I)⁻¹, so only an
        // m-by-m matrix is inverted, and only once, instead of a d-by-d one.
        BigMat pIAAt = A.multiplySelfTranspose(true, false);

        for (int i = 0; i < pIAAt.getWidth(); i++) {
            pIAAt.add(i, i, rho + s);
        }
        System.out.println("Inverting " + pIAAt.getWidth());
        pIAAt = pIAAt.invertJacobi(1e-10);
        System.out.println("Inverted. Multiplying A");
        pIAAt = A.multiplyTranspose(pIAAt);

        System.out.println("sdLowestLevel.size() = " + sdLowestLevel.size());

        ArrayList<double[]> lambdasNN = null;
        if (lambdas == null) {
            ArrayList<double[]>[] bothLambdas = trainCompressiveSensingPCALambdaNN("tune.txt", "cs-full-tmp", filters, A, pIAAt);
            lambdas = bothLambdas[0];
            lambdasNN = bothLambdas[1];

            // Tuning yields five steps; the last entry is repeated so that both lists hold one
            // entry for each of the its iterations.
            double[] l = lambdas.get(lambdas.size() - 1);
            for (int i = lambdas.size(); i < its; i++) {
                lambdas.add(l);
            }

            l = lambdasNN.get(lambdasNN.size() - 1);
            for (int i = lambdasNN.size(); i < its; i++) {
                lambdasNN.add(l);
            }
        }

        while (sc.hasNextLine()) {
            String line = sc.nextLine();

            Scanner sc2 = new Scanner(line);
            if(!sc2.hasNext()) {
                continue;
            }
            String fname = sc2.next();

            System.out.println(fname);

            BufferedImage bimg = ImageIO.read(new File(fname));
            DoubleImage[] fimg = new DoubleImage[channels];
            DoubleImage[] orig = new DoubleImage[channels];
            for (int i = 0; i < channels; i++) {
                fimg[i] = new DoubleImage();
            }
            DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
            for (int i = 0; i < channels; i++) {
                fimg[i] = fimg[i].getSubImage(50, 50, 150, 150);
                fimg[i] = fimg[i].resize(imsize, imsize);
                fimg[i].scale(1 / 256.0);
                orig[i] = fimg[i].copy();
            }
            writeJpeg(fimg, outputBaseName + "_orig4_" + count + ".jpg");

            Random rand = new Random();

            double noiseLev = 0.01;
            double[] vec = DoubleImage.vectorise(fimg);
            double[] csvec = A.multiply(vec);

            System.out.println("csvec = ");
            for (int k = 0; k < csvec.length; k++) {
                System.out.print(csvec[k] + ", ");
            }
            System.out.println("");

            // ADMM
            DoubleImage[][] result = lambdasNN == null
                    ? admm(csvec, imsize, imsize, A, null, lambdas, rho, filters, its)
                    : admmNN(csvec, imsize, imsize, A, pIAAt, lambdas, lambdasNN, rho, s, filters, its);
            // result[0] is the thresholded reconstruction and result[1] the data-consistent
            // estimate. When lambdas were supplied, admm gets a null pIAAt and builds its own with
            // rho alone, matching its division by rho instead of rho + s.
            DoubleImage[] recon = result[0];
            fimg = result[1];

            double psnr = PSNR(orig, fimg, 1.0);

            System.out.println("PSNR[" + count + "] = " + psnr);

            writeJpeg(recon, outputBaseName + "_recon4_" + count + ".jpg");
            writeJpeg(fimg, outputBaseName + "_fimg4_" + count + ".jpg");

            count++;
        }
    }

    /**
     * Shrinks the one-level PCA components by a fixed amount in standard-deviation units:
     * component k is scaled by max(0, var[k] − amount)/var[k], then the image is rebuilt from
     * level 1. Example: var 0.5 with amount 0.2 gives factor 0.6; components with var ≤ amount are
     * removed. clampVariance is false, so the threshold of 0 has no effect.
     */
    public DoubleImage[] smooth(DoubleImage[] img, double amount, ArrayList<Filter> filters) {
        int level = 1;
        LinkedList<DoubleImage> decomposed = decomposeWithPCA(img, filters, level, false, false, 0);

        int k = 0;
        double[] var = variances.get(level - 1);
        double maxD = var[0];
        double minD = var[var.length - 1];
        double a = maxD / ((maxD - minD) * (maxD - minD));
        double b = -2 * minD * a;
        double c = a * minD * minD;
        for (DoubleImage dimg : decomposed) {
            double newvar = Math.max(0, var[k] - amount) / Math.max(1e-20, var[k]);
            dimg.scale(newvar);
            k++;
        }

        DoubleImage[] recon = reconstructWithPCA(decomposed, filters, level);
        return recon;
    }

    /**
     * Scales each one-level component by its own factor amount[k] and rebuilds, so amount needs
     * one entry per component. The ADMM routines pass the tuned gains sqrt(ground-truth energy /
     * estimate energy) here.
     */
    public DoubleImage[] smooth(DoubleImage[] img, double[] amount, ArrayList<Filter> filters) {
        int level = 1;
        LinkedList<DoubleImage> decomposed = decomposeWithPCA(img, filters, level, false, false, 0);

        int k = 0;
        double[] var = variances.get(level - 1);
        double maxD = var[0];
        double minD = var[var.length - 1];
        for (DoubleImage dimg : decomposed) {
            dimg.scale(amount[k]);
            k++;
        }

        DoubleImage[] recon = reconstructWithPCA(decomposed, filters, level);
        return recon;
    }

    /**
     * Tunes one threshold vector per ADMM iteration, for 30 iterations. At step s, every image is
     * recovered from scratch with s iterations using the thresholds found so far. The mean
     * overshoot of its top-level components against the ground truth becomes the threshold for
     * iteration s, averaged over the images of the list. Because each step restarts, the cost
     * grows with the square of the step count.
     */
    public ArrayList<double[]> trainCompressiveSensingPCALambda(
            String inputFileName, String outputBaseName, ArrayList<Filter> filters, BigMat A, BigMat pIAAt) throws FileNotFoundException, IOException {
        int count = 0;
        int maxlev = pcaComps.size();
        int channels = 3;
        double rho = 1.0;
        ArrayList<double[]> lambda = new ArrayList<>();
        int imsize = meanImg[0].getWidth();
        int[] dims = new int[]{imsize, imsize, 3};

        for (int steps = 0; steps < 30; steps++) {
            double[] lam = null;
            count = 0;
            Scanner sc = new Scanner(new File(inputFileName));
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                Scanner sc2 = new Scanner(line);
                if (!sc2.hasNext()) {
                    continue;
                }
                String fname = sc2.next();

                System.out.println(fname);

                BufferedImage bimg = ImageIO.read(new File(fname));
                DoubleImage[] fimg = new DoubleImage[channels];
                DoubleImage[] orig = new DoubleImage[channels];
                for (int i = 0; i < channels; i++) {
                    fimg[i] = new DoubleImage();
                }
                DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
                for (int i = 0; i < channels; i++) {
                    fimg[i] = fimg[i].getSubImage(50, 50, 150, 150);
                    fimg[i] = fimg[i].resize(imsize, imsize);
                    fimg[i].scale(1 / 256.0);
                    orig[i] = fimg[i].copy();
                }
                writeJpeg(fimg, outputBaseName + "_orig3_" + count + ".jpg");

                Random rand = new Random();

                double noiseLev = 0.01;
                double[] vec = DoubleImage.vectorise(fimg);
                double[] csvec = A.multiply(vec);

                System.out.println("csvec = ");
                for (int k = 0; k < csvec.length; k++) {
                    System.out.print(csvec[k] + ", ");
                }
                System.out.println("");

                // lambda holds entries for steps 0..s − 1, exactly what admmBestLambda reads for s
                // iterations.
                double[] result = admmBestLambda(csvec, orig, imsize, imsize, A, pIAAt, rho, lambda, steps, filters);
                if (lam == null) {
                    lam = result;
                } else {
                    for (int l = 0; l < result.length; l++) {
                        lam[l] += result[l];
                    }
                }

                count++;
            }
            sc.close();

            for (int l = 0; l < lam.length; l++) {
                lam[l] /= count;
            }
            lambda.add(lam);
        }

        return lambda;
    }

    /**
     * Tunes five admmNN iterations. All tuning images are loaded first and their ADMM state (z,
     * nuclear, noise, lagran, measurement dual) is kept in the lists. Each step therefore advances
     * every image by exactly one iteration through admmBestLambdaNNnoIts instead of restarting.
     * Per step, the thresholds are the mean overshoot over the images, and the gains are sqrt(Σ
     * ground-truth energy / Σ estimate energy) per one-level component. Returns {thresholds,
     * gains}.
     */
    public ArrayList<double[]>[] trainCompressiveSensingPCALambdaNN(
            String inputFileName, String outputBaseName, ArrayList<Filter> filters, BigMat A, BigMat pIAAt) throws FileNotFoundException, IOException {
        int count = 0;
        int maxlev = pcaComps.size();
        int channels = 3;
        double rho = 1.0;
        double s = 1.0;
        ArrayList<double[]> lambda = new ArrayList<>();
        ArrayList<double[]> lambdaNN = new ArrayList<>();

        ArrayList<DoubleImage[]> noises = new ArrayList<>();
        ArrayList<DoubleImage[]> lagrans = new ArrayList<>();
        ArrayList<DoubleImage[]> zs = new ArrayList<>();
        ArrayList<DoubleImage[]> nuclears = new ArrayList<>();
        ArrayList<DoubleImage[]> originals = new ArrayList<>();
        ArrayList<double[]> noisevecs = new ArrayList<>();
        ArrayList<double[]> csvecs = new ArrayList<>();

        int imsize = meanImg[0].getWidth();
        int[] dims = new int[]{imsize, imsize, 3};

        count = 0;
        Scanner sc = new Scanner(new File(inputFileName));
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            Scanner sc2 = new Scanner(line);
            if (!sc2.hasNext()) {
                continue;
            }
            String fname = sc2.next();

            System.out.println(fname);

            BufferedImage bimg = ImageIO.read(new File(fname));
            DoubleImage[] fimg = new DoubleImage[channels];
            DoubleImage[] orig = new DoubleImage[channels];
            DoubleImage[] noise = new DoubleImage[channels];
            DoubleImage[] lagran = new DoubleImage[channels];
            DoubleImage[] z = new DoubleImage[channels];
            DoubleImage[] nuclear = new DoubleImage[channels];
            for (int i = 0; i < channels; i++) {
                fimg[i] = new DoubleImage();
            }
            DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
            for (int i = 0; i < channels; i++) {
                fimg[i] = fimg[i].getSubImage(50, 50, 150, 150);
                fimg[i] = fimg[i].resize(imsize, imsize);
                fimg[i].scale(1 / 256.0);
                orig[i] = fimg[i].copy();
                // ADMM starts from the mean image for both the estimate and the gain branch, with
                // zero duals.
                z[i] = meanImg[i].copy();
                nuclear[i] = meanImg[i].copy();
                noise[i] = new DoubleImage(imsize, imsize);
                lagran[i] = new DoubleImage(imsize, imsize);
            }
            zs.add(z);
            nuclears.add(nuclear);
            noises.add(noise);
            lagrans.add(lagran);
            originals.add(orig);

            writeJpeg(fimg, outputBaseName + "_orig3_" + count + ".jpg");

            double[] vec = DoubleImage.vectorise(fimg);
            double[] csvec = A.multiply(vec);
            csvecs.add(csvec);

            double[] noisevec = new double[csvec.length];
            noisevecs.add(noisevec);
            count++;
        }
        sc.close();

        // Step 0 only measures the starting state; step s runs the iteration that uses the values
        // learned at step s − 1 and then measures again.
        for (int steps = 0; steps < 5; steps++) {
            System.out.println("Step: " + steps);
            double[] lam = null;
            double[] numer = null;
            double[] denom = null;

            for (int i = 0; i < originals.size(); i++) {
                ArrayList<double[]> result = admmBestLambdaNNnoIts(csvecs.get(i), originals.get(i), noises.get(i),
                        lagrans.get(i), zs.get(i), nuclears.get(i), noisevecs.get(i), imsize, imsize, A, pIAAt, rho, s,
                        lambda, lambdaNN, steps, filters);

                if (lam == null) {
                    lam = result.get(0);
                } else {
                    double[] res = result.get(0);
                    for (int l = 0; l < res.length; l++) {
                        lam[l] += res[l];
                    }
                }

                if (numer == null) {
                    numer = result.get(1);
                    denom = result.get(2);
                } else {
                    double[] num = result.get(1);
                    double[] den = result.get(2);
                    for (int l = 0; l < num.length; l++) {
                        numer[l] += num[l];
                        denom[l] += den[l];
                    }
                }

                count++;
            }

            for (int l = 0; l < lam.length; l++) {
                lam[l] /= originals.size();
            }
            // Energies are summed over images before the ratio is taken, so images with more
            // energy weigh more than they would in a mean of ratios; e.g. sums of 4 and 9 give a
            // gain of 2/3. Each numerator was clipped to its denominator, so the gain is at most
            // 1.
            for (int l = 0; l < numer.length; l++) {
                numer[l] = Math.sqrt(numer[l] / denom[l]);
            }
            lambda.add(lam);
            lambdaNN.add(numer);
        }

        return new ArrayList[]{lambda, lambdaNN};
    }

    /**
     * Fills every pixel with the mean of the known pixels in the smallest square window around it
     * that contains at least one, using summed-area tables so each window sum costs four lookups.
     * A pixel with mask 1 keeps the one-pixel window (x−1, x] × (y−1, y]. The window sum covers
     * every pixel of fimg inside it, so pixels under mask 0 add whatever value fimg holds there.
     */
    public DoubleImage initialiseSat(DoubleImage fimg, DoubleImage mask) {
        DoubleImage fsat = fimg.getSAT();
        DoubleImage msat = mask.getSAT();

        DoubleImage interp = new DoubleImage(fimg.getWidth(), fimg.getHeight());

        for (int y = 0; y < fimg.getHeight(); y++) {
            for (int x = 0; x < fimg.getWidth(); x++) {
                int minx = x - 1;
                int maxx = x;
                int miny = y - 1;
                int maxy = y;
                double masksum = mask.get(x, y);
                // grow the window until it covers at least one known pixel
                while (masksum < 1) {
                    minx--;
                    // Each step widens the window by one pixel on every side, capped at the right
                    // and bottom edges. The loop ends only when a known pixel is covered, so the
                    // mask needs at least one 1. Example: a hole at (10, 10) whose nearest known
                    // pixel is (13, 10) stops after three steps with a 7×7 window.
                    maxx = Math.min(maxx + 1, fimg.getWidth() - 1);
                    miny--;
                    maxy = Math.min(maxy + 1, fimg.getHeight() - 1);

                    // A negative minimum coordinate means the window reaches the left or top edge,
                    // where the table term for that side is zero and is dropped.
                    if (minx < 0 && miny < 0) {
                        masksum = msat.get(maxx, maxy);
                    } else if (minx < 0) {
                        masksum = msat.get(maxx, maxy) - msat.get(maxx, miny);
                    } else if (miny < 0) {
                        masksum = msat.get(maxx, maxy) - msat.get(minx, maxy);
                    } else {
                        masksum = msat.get(maxx, maxy)
                                - msat.get(minx, maxy)
                                - msat.get(maxx, miny)
                                + msat.get(minx, miny);
                    }
                }

                double pixsum = 0;
                if (minx < 0 && miny < 0) {
                    pixsum = fsat.get(maxx, maxy);
                } else if (minx < 0) {
                    pixsum = fsat.get(maxx, maxy) - fsat.get(maxx, miny);
                } else if (miny < 0) {
                    pixsum = fsat.get(maxx, maxy) - fsat.get(minx, maxy);
                } else {
                    pixsum = fsat.get(maxx, maxy)
                            - fsat.get(minx, maxy)
                            - fsat.get(maxx, miny)
                            + fsat.get(minx, miny);
                }

                interp.set_nocheck(x, y, pixsum / masksum);
            }
        }

        return interp;
    }

    /**
     * ADMM for inpainting with a scaled dual, noise. Each of 100 iterations shrinks z − noise
     * through a thresholded PCA decomposition and reconstruction. It then solves the per-pixel
     * data step z = (mask·f + lambda·(recon + noise)) / (mask + lambda) and updates noise by recon
     * − z. Example: a known pixel with f = 0.4 and recon + noise = 0.6 at lambda 0.3 gives (0.4 +
     * 0.18)/1.3 ≈ 0.446, while a hole pixel takes recon + noise. Each iteration writes netin-i.jpg
     * and recon-i.jpg to the working directory.
     */
    public DoubleImage[][] admm(DoubleImage[] fimg, DoubleImage[] mask, double noiseSigma, double lambda, double rho, ArrayList<Filter> filters) {
        int maxlev = pcaComps.size();

        int channels = 3;

        DoubleImage noise[] = new DoubleImage[channels];
        DoubleImage v[] = new DoubleImage[channels];
        for (int i = 0; i < channels; i++) {
            noise[i] = new DoubleImage(fimg[0].getWidth(), fimg[0].getHeight());
            v[i] = new DoubleImage(fimg[0].getWidth(), fimg[0].getHeight());
        }
        DoubleImage z[] = new DoubleImage[channels];
        for (int i = 0; i < channels; i++) {
            z[i] = fimg[i].copy();
        }

        // mask + lambda is the diagonal of the data-step system, i.e. the per-pixel denominator.
        DoubleImage[] AtAmpI = new DoubleImage[channels];
        for (int i = 0; i < channels; i++) {
            AtAmpI[i] = mask[i].copy();
            AtAmpI[i].add(lambda);
        }

        DoubleImage[] recon = null;
        for (int i = 0; i < 100; i++) {
            for (int k = 0; k < channels; k++) {
                z[k].subtract(noise[k]);
            }

            try {
                writeJpeg(z, "netin-" + i + ".jpg");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // The same threshold rho/lambda is applied to every top-level component.
            LinkedList<DoubleImage> decomposed = decomposeWithPCA(z, filters, maxlev, false, true, rho/lambda);
            
            recon = reconstructWithPCA(decomposed, filters);

            try {
                writeJpeg(recon, "recon-" + i + ".jpg");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            for (int k = 0; k < channels; k++) {
                z[k] = fimg[k].copy();
                z[k].multiply(mask[k]);
                z[k].add(recon[k], lambda);
                z[k].add(noise[k], lambda);
                z[k].divide(AtAmpI[k], 1e-10);

                noise[k].add(recon[k]);
                noise[k].subtract(z[k]);
            }
        }

        DoubleImage[][] result = {recon, z, noise};
        return result;
    }

    /**
     * Applies A or its transpose to the three channels flattened by vectorise, and reshapes the
     * result to the input size.
     */
    public DoubleImage[] multiply(BigMat A, DoubleImage[] img, boolean transpose) {
        double[] vec = DoubleImage.vectorise(img);
        double[] res;
        if (transpose) {
            res = A.multiplyTranspose(vec);
        } else {
            res = A.multiply(vec);
        }
        DoubleImage[] imgRes = DoubleImage.unvectorise(res, img[0].getWidth(), img[0].getHeight());

        return imgRes;
    }

    public DoubleImage[] multiply(BigMat A, double[] vec, int w, int h, boolean transpose) {
        double[] res;
        if (transpose) {
            res = A.multiplyTranspose(vec);
        } else {
            res = A.multiply(vec);
        }
        DoubleImage[] imgRes = DoubleImage.unvectorise(res, w, h);

        return imgRes;
    }

    public static double[] sub(double[] x, double[] y) {
        double[] d = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            d[i] = x[i] - y[i];
        }
        return d;
    }

    public static double length(double[] x) {
        double l = 0;
        for (int i = 0; i < x.length; i++) {
            l += x[i] * x[i];
        }
        return Math.sqrt(l);
    }

    /**
     * Normal-equation operator of the conjugate gradient routines: A applied, then
     * multiplyTranspose, plus rho·x, i.e. (AᵀA + rho·I)x.
     */
    public static double[] multiply(BigMat A, double[] x, double rho) {
        double[] y = A.multiply(x);
        y = A.multiplyTranspose(y);
        for (int i = 0; i < y.length; i++) {
            y[i] += rho * x[i];
        }
        return y;
    }

    public static BigMat multiply(BigMat A, BigMat x, double rho) {
        BigMat y = A.multiply(x);
        y = A.multiplyTranspose(y);
        for (int i = 0; i < y.getHeight(); i++) {
            for (int j = 0; j < y.getWidth(); j++) {
                y.add(i, j, rho * x.get(i, j));
            }
        }
        return y;
    }

    public static double dot(double[] x, double[] y) {
        double dp = 0;
        for (int i = 0; i < x.length; i++) {
            dp += x[i] * y[i];
        }
        return dp;
    }

    public static double dot(BigMat x, BigMat y) {
        double dp = 0;
        for (int i = 0; i < x.getHeight(); i++) {
            for (int j = 0; j < x.getWidth(); j++) {
                dp += x.get(i, j) * y.get(i, j);
            }
        }
        return dp;
    }

    /**
     * Works in place: x becomes a·x + b·y, and x and y must have the same length.
     */
    public static void scaleAdd(double[] x, double a, double[] y, double b) {
        for (int i = 0; i < x.length; i++) {
            x[i] = a * x[i] + b * y[i];
        }
    }

    public static void scaleAdd(BigMat x, double a, BigMat y, double b) {
        for (int i = 0; i < x.getHeight(); i++) {
            for (int j = 0; j < x.getWidth(); j++) {
                x.put(i, j, a * x.get(i, j) + b * y.get(i, j));
            }
        }
    }

    /**
     * Conjugate gradient for (AᵀA + rho·I)x = b, with b the flattened z and x starting at the
     * flattened mean image. It runs at most as many iterations as there are unknowns and stops
     * early when the residual norm drops below 1e-10; every iteration prints a progress line.
     */
    public DoubleImage[] conjugateGradiantSolve(BigMat A, double rho, DoubleImage[] z) {
        double[] b = DoubleImage.vectorise(z);
        double[] x = DoubleImage.vectorise(meanImg);
        double[] y = multiply(A, x, rho);
        double[] r = sub(b, y);
        double[] p = new double[r.length];
        for (int i = 0; i < r.length; i++) {
            p[i] = r[i];
        }
        double rsold = dot(r, r);
        for (int i = 0; i < b.length; i++) {
            System.out.println("CJ " + i);
            double ap[] = multiply(A, p, rho);
            double alpha = rsold / dot(p, ap);
            scaleAdd(x, 1, p, alpha);
            scaleAdd(r, 1, ap, -alpha);
            double rsnew = dot(r, r);
            if (Math.sqrt(rsnew) < 1e-10) {
                break;
            }
            scaleAdd(p, rsnew / rsold, r, 1);
            rsold = rsnew;
        }

        return DoubleImage.unvectorise(x, z[0].getWidth(), z[0].getHeight());
    }

    /**
     * Matrix form of the conjugate gradient solve for (AᵀA + rho·I)X = Aᵀ, starting from X = Aᵀ.
     * Inner products are taken over whole matrices, so all columns move with one shared step size
     * rather than each column getting its own run. The iteration bound is the number of matrix
     * entries.
     */
    public BigMat conjugateGradiantPseudoInvert(BigMat A, double rho) {
        BigMat r = A.transposeCopy();
        BigMat x = A.transposeCopy();
        BigMat y = multiply(A, x, rho);
        r.subtractInPlace(y);
        BigMat p = r.copy();
        double rsold = r.sumSquares();
        for (int i = 0; i < r.getWidth() * r.getHeight(); i++) {
            System.out.println("CG " + i);
            BigMat ap = multiply(A, p, rho);
            double alpha = rsold / dot(p, ap);
            scaleAdd(x, 1, p, alpha);
            scaleAdd(r, 1, ap, -alpha);
            double rsnew = dot(r, r);
            if (Math.sqrt(rsnew) < 1e-10) {
                break;
            }
            scaleAdd(p, rsnew / rsold, r, 1);
            rsold = rsnew;
        }

        return x;
    }

    /**
     * Alternating projection recovery. Each of 100 iterations thresholds z through the PCA
     * transform with 1e-4, measures the residual y − A·recon, and sets z = recon + Aᵀ·residual, a
     * unit gradient step on the data fit. The back-projection Aᵀy is only written as CS-init.jpg;
     * the iteration starts from the mean image. The residual norm is printed and intermediate
     * images are written every iteration.
     */
    public DoubleImage[][] altProj(double[] fimg, int w, int h, BigMat A, ArrayList<Filter> filters) {
        int maxlev = pcaComps.size();

        int channels = 3;

        double[] yvec = A.multiplyTranspose(fimg);
        DoubleImage z[] = DoubleImage.unvectorise(yvec, w, h);
        try {
            writeJpeg(z, "CS-init.jpg");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for (int k = 0; k < channels; k++) {
            z[k] = meanImg[k].copy();
        }

        DoubleImage[] recon = null;
        for (int i = 0; i < 100; i++) {
            LinkedList<DoubleImage> decomposed = decomposeWithPCA(z, filters, maxlev, false, true, 1e-4);

            recon = reconstructWithPCA(decomposed, filters);

            try {
                writeJpeg(recon, "CS-recon" + i + ".jpg");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            double rvec[] = DoubleImage.vectorise(recon);
            double rpvec[] = A.multiply(rvec);

            for(int k = 0; k < rpvec.length; k++) {
                rpvec[k] = fimg[k] - rpvec[k];
            }

            double error = 0;
            for (int k = 0; k < rpvec.length; k++) {
                double e = rpvec[k];
                error += e* e;
            }

            error = Math.sqrt(error);

            System.out.println("Error = "+error);
            
            double zvec[] = A.multiplyTranspose(rpvec);

            for(int k = 0; k < rvec.length; k++) {
                zvec[k] += rvec[k];
            }

            z = DoubleImage.unvectorise(zvec, w, h);
            try {
                writeJpeg(z, "CS-proj" + i + ".jpg");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        DoubleImage[][] result = {recon, z};
        return result;
    }

    /**
     * ADMM with two shrinkage branches for compressive sensing. recon is z − noise passed through
     * the PCA transform thresholded with lambda[i]. nuclear is nuclear − lagran, scaled per
     * one-level component by lambdaNN[i] through smooth. z then solves (AᵀA + (rho + s)I)z = Aᵀy −
     * Aᵀv + rho(recon + noise) + s(nuclear + lagran), with v the measurement-space dual. The duals
     * move by recon − z, nuclear − z and A·z − y. lambda and lambdaNN need at least its entries
     * each.
     */
    public DoubleImage[][] admmNN(double[] fimg, int w, int h, BigMat A, BigMat pIAAt, ArrayList<double[]> lambda, ArrayList<double[]> lambdaNN, double rho, double s, ArrayList<Filter> filters, int its) {
        int maxlev = pcaComps.size();

        int channels = 3;

        DoubleImage noise[] = new DoubleImage[channels];
        DoubleImage lagran[] = new DoubleImage[channels];
        DoubleImage nuclear[] = new DoubleImage[channels];
        for (int i = 0; i < channels; i++) {
            noise[i] = new DoubleImage(w, h);
            lagran[i] = new DoubleImage(w, h);
        }
        double[] vecnoise = new double[fimg.length];

        // Built on demand with the same rho + s shift that the z-update divides by; a caller can
        // pass one computed once for all images.
        if (pIAAt == null) {
            pIAAt = A.multiplySelfTranspose(true, false);

            for (int i = 0; i < pIAAt.getWidth(); i++) {
                pIAAt.add(i, i, rho + s);
            }
            System.out.println("Inverting " + pIAAt.getWidth());
            pIAAt = pIAAt.invertSVD(1e-10);
            pIAAt = A.multiplyTranspose(pIAAt);
        }

        // Aᵀy does not change between iterations, so it is computed once.
        double[] yvec = A.multiplyTranspose(fimg);

        DoubleImage z[] = DoubleImage.unvectorise(yvec, w, h);
        try {
            writeJpeg(z, "CS-init.jpg");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for (int k = 0; k < channels; k++) {
            z[k] = meanImg[k].copy();
            nuclear[k] = meanImg[k].copy();
        }

        DoubleImage[] recon = null;
        for (int i = 0; i < its; i++) {
            for (int k = 0; k < channels; k++) {
                z[k].subtract(noise[k]);
                nuclear[k].subtract(lagran[k]);
            }

            LinkedList<DoubleImage> decomposed = decomposeWithPCA(z, filters, maxlev, false, true, lambda.get(i));
            
            recon = reconstructWithPCA(decomposed, filters);

            try {
                writeJpeg(recon, "recon-" + i + ".jpg");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            nuclear = smooth(nuclear, lambdaNN.get(i), filters);

            try {
                writeJpeg(nuclear, "nuclear-" + i + ".jpg");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            
            double rvec[] = DoubleImage.vectorise(recon);
            double nvec[] = DoubleImage.vectorise(noise);
            double svec[] = DoubleImage.vectorise(lagran);
            double wvec[] = DoubleImage.vectorise(nuclear);
            double vvec[] = A.multiplyTranspose(vecnoise);
            
            // Right-hand side of the z system; vvec = Aᵀv carries the measurement dual.
            for (int k = 0; k < rvec.length; k++) {
                rvec[k] = s * (wvec[k] + svec[k]) +
                        rho * (rvec[k] + nvec[k]) +
                        yvec[k] - vvec[k];
            }
            
            double[] rpvec = A.multiply(rvec);
            double[] zvec = pIAAt.multiply(rpvec);
            
            // z = (r − Aᵀ(AAᵀ + cI)⁻¹A r)/c with c = s + rho, the inversion identity applied
            // through pIAAt.
            for (int k = 0; k < rvec.length; k++) {
                zvec[k] = (rvec[k] - zvec[k]) / (s + rho);
            }
            
            z = DoubleImage.unvectorise(zvec, w, h);
            
            for (int k = 0; k < channels; k++) {
                noise[k].add(recon[k]);
                noise[k].subtract(z[k]);
                
                lagran[k].add(nuclear[k]);
                lagran[k].subtract(z[k]);
            }
            
            // The measurement dual accumulates A·z − y, pushing later iterations toward data
            // consistency.
            double[] zt = A.multiply(zvec);
            for(int k = 0; k < fimg.length; k++) {
                vecnoise[k] += zt[k] - fimg[k];
            }
        }

        DoubleImage[][] result = {recon, z, nuclear};
        return result;
    }

    /**
     * Single-branch version of admmNN: the z system is (AᵀA + rho·I)z = Aᵀy − Aᵀv + rho(recon +
     * noise), so pIAAt must be built with the shift rho alone. nuclear is never filled here, so
     * the third returned array holds no images.
     */
    public DoubleImage[][] admm(double[] fimg, int w, int h, BigMat A, BigMat pIAAt, ArrayList<double[]> lambda, double rho, ArrayList<Filter> filters, int its) {
        int maxlev = pcaComps.size();

        int channels = 3;

        DoubleImage noise[] = new DoubleImage[channels];
        DoubleImage nuclear[] = new DoubleImage[channels];
        double[] vecnoise = new double[fimg.length];
        for (int i = 0; i < channels; i++) {
            noise[i] = new DoubleImage(w, h);
        }

        if (pIAAt == null) {
            pIAAt = A.multiplySelfTranspose(true, false);

            for (int i = 0; i < pIAAt.getWidth(); i++) {
                pIAAt.add(i, i, rho);
            }
            System.out.println("Inverting " + pIAAt.getWidth());
            pIAAt = pIAAt.invertSVD(1e-10);
            pIAAt = A.multiplyTranspose(pIAAt);
        }

        double[] yvec = A.multiplyTranspose(fimg);

        DoubleImage z[] = DoubleImage.unvectorise(yvec, w, h);
        try {
            writeJpeg(z, "CS-init.jpg");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for (int k = 0; k < channels; k++) {
            z[k] = meanImg[k].copy();
        }

        DoubleImage[] recon = null;
        for (int i = 0; i < its; i++) {
            for (int k = 0; k < channels; k++) {
                z[k].subtract(noise[k]);
            }

            LinkedList<DoubleImage> decomposed = decomposeWithPCA(z, filters, maxlev, false, true, lambda.get(i));
            
            recon = reconstructWithPCA(decomposed, filters);

            try {
                writeJpeg(recon, "recon-" + i + ".jpg");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            
            double rvec[] = DoubleImage.vectorise(recon);
            double nvec[] = DoubleImage.vectorise(noise);
            double vvec[] = A.multiplyTranspose(vecnoise);
            
            for (int k = 0; k < rvec.length; k++) {
                rvec[k] = rho * (rvec[k] + nvec[k])
                        + yvec[k] - vvec[k];
            }
            
            double[] rpvec = A.multiply(rvec);
            double[] zvec = pIAAt.multiply(rpvec);
            
            for (int k = 0; k < rvec.length; k++) {
                zvec[k] = (rvec[k] - zvec[k]) / rho;
            }
            
            z = DoubleImage.unvectorise(zvec, w, h);
            
            for (int k = 0; k < channels; k++) {
                noise[k].add(recon[k]);
                noise[k].subtract(z[k]);
            }
            
            double[] zt = A.multiply(zvec);
            for(int k = 0; k < fimg.length; k++) {
                vecnoise[k] += zt[k] - fimg[k];
            }
        }

        DoubleImage[][] result = {recon, z, nuclear};
        return result;
    }

    /**
     * Runs steps ADMM iterations with the first steps threshold vectors of prevLambdas. It then
     * measures, per top-level component, how far the unthresholded coefficients of z − noise
     * overshoot those of groundTruth, and returns that mean as the threshold for the next
     * iteration. groundTruth goes through the same mean subtraction and projection, so both sides
     * are compared in the same coefficient space.
     */
    public double[] admmBestLambda(double[] fimg, DoubleImage[] groundTruth, int w, int h, BigMat A, BigMat pIAAt, double rho, ArrayList<double[]> prevLambdas, int steps, ArrayList<Filter> filters) {
        int maxlev = pcaComps.size();

        int channels = 3;

        DoubleImage noise[] = new DoubleImage[channels];
        for (int i = 0; i < channels; i++) {
            noise[i] = new DoubleImage(w, h);
        }
        double[] vecnoise = new double[fimg.length];

        if (pIAAt == null) {
            pIAAt = A.multiplySelfTranspose(true, false);

            for (int i = 0; i < pIAAt.getWidth(); i++) {
                pIAAt.add(i, i, rho);
            }
            System.out.println("Inverting " + pIAAt.getWidth());
            pIAAt = pIAAt.invertSVD(1e-10);
            pIAAt = A.multiplyTranspose(pIAAt);
        }

        double[] yvec = A.multiplyTranspose(fimg);

        DoubleImage z[] = DoubleImage.unvectorise(yvec, w, h);
        try {
            writeJpeg(z, "CS-init.jpg");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for (int k = 0; k < channels; k++) {
            z[k] = meanImg[k].copy();
        }

        DoubleImage[] recon = null;
        for (int i = 0; i < steps; i++) {
            for (int k = 0; k < channels; k++) {
                z[k].subtract(noise[k]);
            }

            LinkedList<DoubleImage> decomposed = decomposeWithPCA(z, filters, maxlev, false, true, prevLambdas.get(i));

            recon = reconstructWithPCA(decomposed, filters);

            double rvec[] = DoubleImage.vectorise(recon);
            double nvec[] = DoubleImage.vectorise(noise);
            double vvec[] = A.multiplyTranspose(vecnoise);

            for (int k = 0; k < rvec.length; k++) {
                rvec[k] = rho * (rvec[k] + nvec[k]) + yvec[k] - vvec[k];
            }

            double[] rpvec = A.multiply(rvec);
            double[] zvec = pIAAt.multiply(rpvec);

            for (int k = 0; k < rvec.length; k++) {
                zvec[k] = (rvec[k] - zvec[k]) / rho;
            }

            z = DoubleImage.unvectorise(zvec, w, h);

            for (int k = 0; k < channels; k++) {
                noise[k].add(recon[k]);
                noise[k].subtract(z[k]);
            }

            double[] zt = A.multiply(zvec);
            for (int k = 0; k < fimg.length; k++) {
                vecnoise[k] += zt[k] - fimg[k];
            }
        }

        // Subtracting noise gives the exact input the next PCA step would receive, so the measured
        // threshold fits that step.
        for (int k = 0; k < channels; k++) {
            z[k].subtract(noise[k]);
        }

        // per-component mean error towards the ground truth
        LinkedList<DoubleImage> decomposed = decomposeWithPCA(z, filters, maxlev, false, false, 0);
        LinkedList<DoubleImage> gtDecomposed = decomposeWithPCA(groundTruth, filters, maxlev, false, false, 0);
        Iterator<DoubleImage> deIter = decomposed.iterator();
        Iterator<DoubleImage> gtIter = gtDecomposed.iterator();
        // Overshoot per coefficient is max(0, v − u) for u ≤ 0 and max(0, u − v) for u > 0, and
        // the sum is divided by the pixel count. Examples: u = 0.3, v = 0.1 gives 0.2; u = 0.3, v
        // = 0.5 gives 0; u = −0.2, v = 0.1 gives 0.3.
        double[] lambda = new double[decomposed.size()];
        for (int k = 0; k < decomposed.size(); k++) {
            DoubleImage source = deIter.next();
            DoubleImage target = gtIter.next();
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    double u = source.get_nocheck(x, y);
                    double v = target.get_nocheck(x, y);
                    if (u <= 0) {
                        double t = v - u;
                        t = t < 0 ? 0 : t;
                        lambda[k] += t;
                    } else {
                        double t = u - v;
                        t = t < 0 ? 0 : t;
                        lambda[k] += t;
                    }
                }
            }
            lambda[k] /= source.getWidth() * source.getHeight();
        }

        return lambda;
    }

    /**
     * Like admmBestLambda, but for admmNN. After the iterations it also returns, per one-level
     * component, the energy of the ground truth and of z − noise, from which the gain for smooth
     * is formed as sqrt(numer/denom). Returns {thresholds, numer, denom}.
     */
    public ArrayList<double[]> admmBestLambdaNN(double[] fimg, DoubleImage[] groundTruth, int w, int h, BigMat A, BigMat pIAAt, double rho, double s, ArrayList<double[]> prevLambdas, ArrayList<double[]> prevLambdaNN, int steps, ArrayList<Filter> filters) {
        int maxlev = pcaComps.size();

        int channels = 3;

        DoubleImage noise[] = new DoubleImage[channels];
        DoubleImage lagran[] = new DoubleImage[channels];
        DoubleImage nuclear[] = new DoubleImage[channels];
        for (int i = 0; i < channels; i++) {
            noise[i] = new DoubleImage(w, h);
            lagran[i] = new DoubleImage(w, h);
        }
        double[] vecnoise = new double[fimg.length];

        if (pIAAt == null) {
            pIAAt = A.multiplySelfTranspose(true, false);

            for (int i = 0; i < pIAAt.getWidth(); i++) {
                pIAAt.add(i, i, rho);
            }
            System.out.println("Inverting " + pIAAt.getWidth());
            pIAAt = pIAAt.invertSVD(1e-10);
            pIAAt = A.multiplyTranspose(pIAAt);
        }

        double[] yvec = A.multiplyTranspose(fimg);

        DoubleImage z[] = DoubleImage.unvectorise(yvec, w, h);
        try {
            writeJpeg(z, "CS-init.jpg");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for (int k = 0; k < channels; k++) {
            z[k] = meanImg[k].copy();
            nuclear[k] = meanImg[k].copy();
        }

        DoubleImage[] recon = null;
        for (int i = 0; i < steps; i++) {
            for (int k = 0; k < channels; k++) {
                z[k].subtract(noise[k]);
                nuclear[k].subtract(lagran[k]);
            }

            LinkedList<DoubleImage> decomposed = decomposeWithPCA(z, filters, maxlev, false, true, prevLambdas.get(i));

            recon = reconstructWithPCA(decomposed, filters);

            nuclear = smooth(nuclear, prevLambdaNN.get(i), filters);

            double rvec[] = DoubleImage.vectorise(recon);
            double nvec[] = DoubleImage.vectorise(noise);
            double vvec[] = A.multiplyTranspose(vecnoise);
            double svec[] = DoubleImage.vectorise(lagran);
            double wvec[] = DoubleImage.vectorise(nuclear);

            for (int k = 0; k < rvec.length; k++) {
                rvec[k] = s * (wvec[k] + svec[k]) + rho * (rvec[k] + nvec[k]) + yvec[k] - vvec[k];
            }

            double[] rpvec = A.multiply(rvec);
            double[] zvec = pIAAt.multiply(rpvec);

            for (int k = 0; k < rvec.length; k++) {
                zvec[k] = (rvec[k] - zvec[k]) / (s + rho);
            }

            z = DoubleImage.unvectorise(zvec, w, h);

            for (int k = 0; k < channels; k++) {
                noise[k].add(recon[k]);
                noise[k].subtract(z[k]);

                lagran[k].add(nuclear[k]);
                lagran[k].subtract(z[k]);
            }

            double[] zt = A.multiply(zvec);
            for (int k = 0; k < fimg.length; k++) {
                vecnoise[k] += zt[k] - fimg[k];
            }
        }

        for (int k = 0; k < channels; k++) {
            z[k].subtract(noise[k]);
            nuclear[k].subtract(lagran[k]);
        }

        LinkedList<DoubleImage> decomposed = decomposeWithPCA(z, filters, maxlev, false, false, 0);
        LinkedList<DoubleImage> gtDecomposed = decomposeWithPCA(groundTruth, filters, maxlev, false, false, 0);
        Iterator<DoubleImage> deIter = decomposed.iterator();
        Iterator<DoubleImage> gtIter = gtDecomposed.iterator();
        double[] lambda = new double[decomposed.size()];
        for (int k = 0; k < decomposed.size(); k++) {
            DoubleImage source = deIter.next();
            DoubleImage target = gtIter.next();
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    double u = source.get_nocheck(x, y);
                    double v = target.get_nocheck(x, y);
                    if (u <= 0) {
                        double t = v - u;
                        t = t < 0 ? 0 : t;
                        lambda[k] += t;
                    } else {
                        double t = u - v;
                        t = t < 0 ? 0 : t;
                        lambda[k] += t;
                    }
                }
            }
            lambda[k] /= source.getWidth() * source.getHeight();
        }

        // The gains act on one-level components in smooth, so the energies are measured after a
        // single level.
        decomposed = decomposeWithPCA(z, filters, 1, false, false, 0);
        gtDecomposed = decomposeWithPCA(groundTruth, filters, 1, false, false, 0);
        double[] numer = new double[decomposed.size()];
        double[] denom = new double[decomposed.size()];
        deIter = decomposed.iterator();
        gtIter = gtDecomposed.iterator();
        for (int k = 0; k < decomposed.size(); k++) {
            DoubleImage source = deIter.next();
            DoubleImage target = gtIter.next();
            numer[k] = target.dotProduct(target);
            denom[k] = source.dotProduct(source);
        }

        ArrayList<double[]> result = new ArrayList<>();
        result.add(lambda);
        result.add(numer);
        result.add(denom);
        return result;
    }

    /**
     * Runs one admmNN step on state owned by the caller: z, nuclear, noise and lagran are updated
     * element by element and vecnoise in place, so the next call continues from here. With steps 0
     * no iteration runs; otherwise the step uses the values learned for steps − 1. Afterwards it
     * measures thresholds as admmBestLambda does, and one-level energies on copies, which leaves
     * the carried state as the iteration left it.
     */
    public ArrayList<double[]> admmBestLambdaNNnoIts(double[] fimg, DoubleImage[] groundTruth, DoubleImage[] noise, DoubleImage[] lagran, DoubleImage[] z, DoubleImage[] nuclear, double[] vecnoise, int w, int h, BigMat A, BigMat pIAAt, double rho, double s, ArrayList<double[]> prevLambdas, ArrayList<double[]> prevLambdaNN, int steps, ArrayList<Filter> filters) {
        int maxlev = pcaComps.size();

        int channels = 3;

        if (pIAAt == null) {
            pIAAt = A.multiplySelfTranspose(true, false);

            for (int k = 0; k < pIAAt.getWidth(); k++) {
                pIAAt.add(k, k, rho);
            }
            System.out.println("Inverting " + pIAAt.getWidth());
            pIAAt = pIAAt.invertSVD(1e-10);
            pIAAt = A.multiplyTranspose(pIAAt);
        }

        double[] yvec = A.multiplyTranspose(fimg);

        // one ADMM iteration on the caller's state
        DoubleImage[] recon = null;
        if (steps > 0) {
            for (int k = 0; k < channels; k++) {
                z[k].subtract(noise[k]);
                nuclear[k].subtract(lagran[k]);
            }

            LinkedList<DoubleImage> decomposed = decomposeWithPCA(z, filters, maxlev, false, true, prevLambdas.get(steps - 1));

            recon = reconstructWithPCA(decomposed, filters);

            DoubleImage[] n = smooth(nuclear, prevLambdaNN.get(steps - 1), filters);
            // Elements are copied into the caller's arrays because assigning the parameter itself
            // would not reach the caller.
            for (int k = 0; k < channels; k++) {
                nuclear[k] = n[k];
            }

            double rvec[] = DoubleImage.vectorise(recon);
            double nvec[] = DoubleImage.vectorise(noise);
            double vvec[] = A.multiplyTranspose(vecnoise);
            double svec[] = DoubleImage.vectorise(lagran);
            double wvec[] = DoubleImage.vectorise(nuclear);

            for (int k = 0; k < rvec.length; k++) {
                rvec[k] = s * (wvec[k] + svec[k]) + rho * (rvec[k] + nvec[k]) + yvec[k] - vvec[k];
            }

            double[] rpvec = A.multiply(rvec);
            double[] zvec = pIAAt.multiply(rpvec);

            for (int k = 0; k < rvec.length; k++) {
                zvec[k] = (rvec[k] - zvec[k]) / (s + rho);
            }

            DoubleImage[] ztmp = DoubleImage.unvectorise(zvec, w, h);
            for (int k = 0; k < channels; k++) {
                z[k] = ztmp[k];
            }

            for (int k = 0; k < channels; k++) {
                noise[k].add(recon[k]);
                noise[k].subtract(z[k]);

                lagran[k].add(nuclear[k]);
                lagran[k].subtract(z[k]);
            }

            double[] zt = A.multiply(zvec);
            for (int k = 0; k < fimg.length; k++) {
                vecnoise[k] += zt[k] - fimg[k];
            }
        }

        // The copies keep the measurement's subtraction of the duals out of the state carried to
        // the next call.
        DoubleImage[] ztmp = new DoubleImage[3];
        DoubleImage[] nucleartmp = new DoubleImage[3];
        for (int k = 0; k < channels; k++) {
            ztmp[k] = z[k].copy();
            nucleartmp[k] = nuclear[k].copy();
            ztmp[k].subtract(noise[k]);
            nucleartmp[k].subtract(lagran[k]);
        }

        LinkedList<DoubleImage> decomposed = decomposeWithPCA(ztmp, filters, maxlev, false, false, 0);
        LinkedList<DoubleImage> gtDecomposed = decomposeWithPCA(groundTruth, filters, maxlev, false, false, 0);
        Iterator<DoubleImage> deIter = decomposed.iterator();
        Iterator<DoubleImage> gtIter = gtDecomposed.iterator();
        double[] lambda = new double[decomposed.size()];
        for (int k = 0; k < decomposed.size(); k++) {
            DoubleImage source = deIter.next();
            DoubleImage target = gtIter.next();
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    double u = source.get_nocheck(x, y);
                    double v = target.get_nocheck(x, y);
                    if (u <= 0) {
                        double t = v - u;
                        t = t < 0 ? 0 : t;
                        lambda[k] += t;
                    } else {
                        double t = u - v;
                        t = t < 0 ? 0 : t;
                        lambda[k] += t;
                    }
                }
            }
            lambda[k] /= source.getWidth() * source.getHeight();
        }

        // Energies are taken on nuclear − lagran, the input smooth receives on the next step.
        decomposed = decomposeWithPCA(nucleartmp, filters, 1, false, false, 0);
        gtDecomposed = decomposeWithPCA(groundTruth, filters, 1, false, false, 0);
        double[] numer = new double[decomposed.size()];
        double[] denom = new double[decomposed.size()];
        deIter = decomposed.iterator();
        gtIter = gtDecomposed.iterator();
        for (int k = 0; k < decomposed.size(); k++) {
            DoubleImage source = deIter.next();
            DoubleImage target = gtIter.next();
            numer[k] = target.dotProduct(target);
            denom[k] = source.dotProduct(source);
            // Clipping numer to denom keeps the later gain sqrt(Σnumer/Σdenom) at or below 1, so
            // this branch can only damp a component.
            if (numer[k] > denom[k]) {
                numer[k] = denom[k];
            }
        }

        ArrayList<double[]> result = new ArrayList<>();
        result.add(lambda);
        result.add(numer);
        result.add(denom);
        return result;
    }

    /**
     * Divides by the Euclidean norm in place; an all-zero array gives 0/0, which is NaN in float
     * arithmetic.
     */
    public static void normalise(float[] vals) {
        float mag = 0;
        for (int i = 0; i < vals.length; i++) {
            mag += vals[i] * vals[i];
        }
        mag = (float) Math.sqrt(mag);
        for (int i = 0; i < vals.length; i++) {
            vals[i] /= mag;
        }
    }

    /**
     * Round-trip check: loads a stored model, decomposes a 64×64 crop through four levels,
     * reconstructs it and prints the PSNR, which measures what the kept components lose. The
     * stored model must have at least four levels.
     */
    public static void main(String[] args) throws IOException {
        // smoothVals sums to 1 and the two 3-tap filters sum to 0, so a constant image passes only
        // through the first filter; with mirrored borders this holds at the edges too.
        float smoothVals[] = {1 / 16.f, 4 / 16.f, 6 / 16.f, 4 / 16.f, 1 / 16.f};
        float div = 16.f;
        float div2 = 8.f;
        float[] symVals2 = {-1 / 4.f, 2 / 4.f, -1 / 4.f};
        float[] asymVals2 = {-2 / 4.f, 0 / 4.f, 2 / 4.f};

        Filter smooth = new Filter(2, smoothVals);
        Filter sym2 = new Filter(1, symVals2);
        Filter asym2 = new Filter(1, asymVals2);
        ArrayList<Filter> filters = new ArrayList<>();

        filters.add(smooth);
        filters.add(sym2);
        filters.add(asym2);

        // The constructor's four levels only size the skip and stride lists, which readBinary
        // replaces.
        ZalbeFen wav = new ZalbeFen(4);
        DataInputStream dis = new DataInputStream(new FileInputStream("full64linear.wcnn"));
        wav.readBinary(dis);

        BufferedImage bimg = ImageIO.read(new File("denoise-full-tmp_orig2_2.jpg"));
        int channels = 3;
        int imsize = 64;
        DoubleImage[] fimg = new DoubleImage[channels];
        DoubleImage[] orig = new DoubleImage[channels];
        for (int i = 0; i < channels; i++) {
            fimg[i] = new DoubleImage();
        }
        DoubleImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
        for (int i = 0; i < channels; i++) {
            fimg[i] = fimg[i].getSubImage(50, 50, 150, 150);
            fimg[i] = fimg[i].resize(imsize, imsize);
            fimg[i].scale(1 / 256.0);
            orig[i] = fimg[i].copy();
        }

        // clampVariance is false, so the threshold of 0 is not applied.
        LinkedList<DoubleImage> decomposed = wav.decomposeWithPCA(fimg, filters, 4, false, false, 0);

        fimg = wav.reconstructWithPCA(decomposed, filters);
        
        double psnr = PSNR(fimg, orig, 1);
        System.out.println("PSNR = "+psnr);
    }

}
