package Braratia.aam;

import Braratia.BigMat;
import Braratia.FloatImage;
import Braratia.PCA;
import Braratia.PowellException;
import Braratia.Template;
import Braratia.haar.HaarReader;
import Braratia.oesf.OESF;
import Braratia.psychomorph.ImageZoomPanel;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

/**
 * Locates face points by one SVM patch classifier per point, a Gaussian position prior per point
 * in a 128x128 normalised face frame, and a PCA shape model with pose that ties the points
 * together.
 */
public class CLMSVM {

    // PCA model & mean
    BigMat pcaMat;
    PCA pca;
    Template average;

    // list of all models (1 per point)
    ArrayList<svm_model> models;

    // list of priors (1 per point)
    ArrayList<double[]> priors;

    // width of patches
    int pwidth = 20;

    // number of points
    int count;

    // SVM parameters for each point
    double[] C, gamma;

    /** 
     * Training
     * 
     * @param file - filename containing set of image file & point file names to use for training
     * @param haar - haar reader for face detection
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void build(String file, HaarReader haar) throws FileNotFoundException, IOException {
        // Open training set description file
        File f = new File(file);
        Scanner sc = new Scanner(f);
        try {
        String dir = f.getAbsoluteFile().getParent() + File.separator;

        // Build set from examples
        int k = 0, d = 0;
        boolean first = true;
        ArrayList<Template> templates = new ArrayList();
        priors = new ArrayList();
        models = new ArrayList();
        ArrayList<FloatImage[]> patches = new ArrayList(), tuningPatches = new ArrayList(), negativePatches = new ArrayList(), tuningNegativePatches = new ArrayList();

        // A token is either a double-quoted string (group 1, without quotes, may contain spaces)
        // or a run of non-space characters. Each line needs an image name then a template name;
        // lines with fewer tokens are skipped.
        String regex = "\"([^\"]*)\"|(\\S+)"; // used for parsing quoted strings
        while (sc.hasNextLine()) {
            String line = sc.nextLine();

            // Get image name
            Matcher m = Pattern.compile(regex).matcher(line);
            if (!m.find()) {
                continue;
            }

            String iname;
            if (m.group(1) != null) {
                iname = m.group(1);
            } else {
                iname = m.group(2);
            }

            System.out.println("Training: " + iname);
            BufferedImage bimg = ImageIO.read(new File(dir + iname));
            if (!m.find()) {
                continue;
            }
            if (bimg == null) {
                System.out.println("Cannot read image: " + iname + ", skipping ...");
                continue;
            }

            // Get template name
            String tname;
            if (m.group(1) != null) {
                tname = m.group(1);
            } else {
                tname = m.group(2);
            }

            Template tem = new Template();
            if (tname.endsWith(".tem")) {
                tem.read(dir + tname);
            } else if (tname.endsWith(".pts")) {
                tem.readPTS(dir + tname);
            } else {
                System.out.println("Unknown template format: " + tname + ", skipping ...");
                continue;
            }

            // Initialise 
            if (first) {
                count = tem.size();
                for (int z = 0; z < tem.size(); z++) {
                    priors.add(new double[5]);
                }
                C = new double[count];
                gamma = new double[count];
                for (int i = 0; i < count; i++) {
                    C[i] = 1.0;
                    gamma[i] = 1.0f / (pwidth * pwidth);
                }
                first = false;
            }

            // Detect face
            Rectangle rect = OESF.detectFace(bimg, haar);
            if (rect == null) {
                System.out.println("No face detected in image " + iname);
                continue;
            }
            rect = enlarge(1.2f, rect);

            // Check that all points are contained inside detected face
            Template t = tem.clone();
            boolean pointsInRect = true;
            for (int i = 0; i < tem.size(); i++) {
                // An image is dropped unless every point lies inside the enlarged face rectangle.
                pointsInRect = pointsInRect && rect.contains(tem.getPoint(i));
            }
            d++;
            if (!pointsInRect) {
                System.out.println("Detected face does not contain all template points in image " + iname);
                continue;
            }

            // Reserve 10% of images for cross validation and parameter tuning of SVM
            boolean tuning = Math.random() < 0.1;
            templates.add(tem);

            // Get region of interest for current example, & normalise it to 128*128
            FloatImage fimg = new FloatImage();
            fimg.convertImage(bimg);
            // From here on, patches and priors are all in this 128x128 frame, whatever the face's
            // size in the image.
            fimg = fimg.getSubImage(rect.x, rect.y, rect.width, rect.height);
            fimg = fimg.resize(128, 128);

            // Get positive examples
            int maxOff = 0, minOff = 0;
            // The first pass uses zero offsets, so its patches sit exactly on the points, and it
            // is the only pass that adds to the priors in getStrip. The next three passes use
            // maxOff 1, which jitters each patch by -1, 0 or +1 pixel per axis.
            for (int i = 0; i < 4; i++) {
                FloatImage[] strip = getStrip(tem, fimg, rect, minOff, maxOff);
                patches.add(strip);
                if (tuning) {
                    tuningPatches.add(strip);
                }
                maxOff = 1;
            }

            // Get negative examples
            maxOff = 10;
            minOff = 2; // Negative patches lie at least minOff pixels away from the control point

            for (int i = 0; i < 4; i++) {
                FloatImage[] strip = getStrip(tem, fimg, rect, minOff, maxOff);
                negativePatches.add(strip);
                if (tuning) {
                    tuningNegativePatches.add(strip);
                }
            }
            k++;
        }

        //Tune SVM parameters on tuning set; with none drawn the default C and gamma stay
        if (!tuningPatches.isEmpty()) {
            processPatches(tuningPatches, tuningNegativePatches, true);
        }

        // Train SVM classifiers
        processPatches(patches, negativePatches, false);

        // Normalise statistics to get prior means and covariances
        for (int j = 0; j < priors.size(); j++) {
            double[] pr = priors.get(j);
            for (int z = 0; z < 5; z++) {
                pr[z] /= k;
            }
            // After dividing by k, pr[0] and pr[1] are mean X and Y, and pr[2..4] turn from raw
            // second moments into variance X, variance Y and covariance XY. For X values 60 and 64
            // over k = 2, the mean is 62 and E[X²] is 3848, so the variance is 3848 - 3844 = 4.
            pr[2] -= pr[0] * pr[0];
            pr[3] -= pr[1] * pr[1];
            pr[4] -= pr[0] * pr[1];
        }

        // Build PCA model over all delineated models
        pca = new PCA();
        average = pca.build(templates, 2, null);
        pcaMat = pca.getComponents();
        } finally {
            sc.close();
        }
    }

    /** 
     * Delineation
     * 
     * @param bimg - image containg face to delineate
     * @param haar - haar detector
     * @param template - iniital template (can be null)
     * @param izp - image zoom panel for animation (can be null)
     * @throws PowellException
     */
    public Template delineate(BufferedImage bimg, HaarReader haar, Template template, ImageZoomPanel izp) throws PowellException {
        String dir = System.getProperty("user.dir");

        // Detect face
        Rectangle rect = OESF.detectFace(bimg, haar);
        if (rect == null) {
            System.out.println("Face not detected!");
            return null;
        }
        rect = enlarge(1.2f, rect);

        // Start from the priors if template is not specified
        if (template == null) {
            float scale = rect.width / (float) 128.0;

            // With no template given, the start shape is the prior means, already in the 128x128
            // frame.
            template = new Template();
            for (int i = 0; i < priors.size(); i++) {
                double[] pr = priors.get(i);
                template.addPoint((float) pr[0], (float) pr[1]);
            }
        } else {
            // A start template in image coordinates is moved into the 128x128 frame.
            template = template.clone();
            template.zoom(128f / rect.width, 128f / rect.height, rect.x, rect.y);
        }

        // Initialisation
        Template result = template.clone(), dispTemp = result.clone();
        FloatImage fimg = new FloatImage();

        // Normalise ROI to 128*128
        fimg.convertImage(bimg);
        fimg = fimg.getSubImage(rect.x, rect.y, rect.width, rect.height);
        fimg = fimg.resize(128, 128);

        // Perform non-rigid deformation estimation
        double lambda = 1.0;
        // pcaUpdate layout: [0] theta, [1] scale, [2] tx, [3] ty, and shape coefficients from
        // index 4 on. The loop below relies on this order.
        double[] avvec = average.vectorise(false);
        BigMat pcaM = pca.getComponents(avvec, false);
        float[] pcaUpdate = result.getPCAandNormParameters(pca, average, 2, null);
        double scale = pcaUpdate[1];
        double theta = pcaUpdate[0];
        double tx = pcaUpdate[2];
        double ty = pcaUpdate[3];

        // PCA parameter search using EM
        for (int k = 0; k < 10; k++) {

            // Initialise
            double[] mean = new double[result.size() * 2];
            BigMat covar = new BigMat(mean.length, mean.length);

            // Construct mean & covariance matrices for mapping function f 
            for (int i = 0; i < result.size(); i++) {

                // Get next control point
                Point2D.Float q = result.getPoint(i);

                // Each point is searched over a 25-pixel window around its current position.
                double[] response = getModelResponse(fimg, result, i, models.get(i), 25, pwidth);

                // Store results
                mean[2 * i] = response[0] - q.x;
                mean[2 * i + 1] = response[1] - q.y;
                covar.put(2 * i, 2 * i, response[2]);
                covar.put(2 * i + 1, 2 * i + 1, response[3]);
                covar.put(2 * i + 1, 2 * i, response[4]);
                covar.put(2 * i, 2 * i + 1, response[4]);
            }

            // Construct rotation matrix
            BigMat rot = new BigMat(result.size() * 2, result.size() * 2);
            // Each 2x2 block undoes the current rotation and scale on one point's offset. With
            // theta 0 and scale 2, every block is 0.5 times the identity. The same blocks,
            // transposed, are applied again below to form C^T A C.
            double Cos = Math.cos(-theta) / scale, S = Math.sin(-theta) / scale;
            for (int i = 0; i < result.size(); i++) {
                rot.put(2 * i, 2 * i, Cos);
                rot.put(2 * i + 1, 2 * i + 1, Cos);
                rot.put(2 * i + 1, 2 * i, -S);
                rot.put(2 * i, 2 * i + 1, S);
            }

            // Perform translation,rotation and scale parameter estimation

            // M(svi) = mean - f(0)
            // Sv = (pcamat_t * rot_t * covar^-1 * rot * pcamat + lambda * v^-1)^-1 = (C^T A C + lambda * v^-1)^-1
            // Sv*pcamat^T*rot^T*covar^-1 = (C^T A C + lambda * v^-1)^-1 * C^T A

            // Invert covariance
            covar = covar.invertSVD(0.0001);
            covar = rot.multiply(covar);
            BigMat CAt = pcaM.multiplyTranspose(covar); // This is C^T * A
            BigMat CtAC = CAt.multiply(rot.transposeCopy());
            CtAC = CtAC.multiply(pcaM); // This is C^T * A * C

            // Apply regularisation
            for (int i = 4; i < CtAC.getWidth(); i++) {
                if (pca.getD(i - 4) > 0.0001) {
                    CtAC.put(i, i, CtAC.get(i, i) + lambda / pca.getD(i - 4));
                }
            }

            // Invert
            CtAC = CtAC.invertSVD(0.0001);

            // Multiply by C^T * A
            double[] update = CtAC.multiply(CAt).multiply(mean);

            // Compute rotation and translation separately
            Cos = Math.cos(theta) / scale;
            S = Math.sin(theta) / scale;
            double Tx = -(Cos * update[2] - S * update[3]) + tx;
            double Ty = -(S * update[2] + Cos * update[3]) + ty;
            tx = Tx;
            ty = Ty;
            scale /= 1 + update[0];
            theta += update[1];
            pcaUpdate[0] = (float) theta;
            pcaUpdate[1] = (float) scale;
            pcaUpdate[2] = (float) tx;
            pcaUpdate[3] = (float) ty;
            System.out.println("scale = " + scale + ", theta = " + theta + ", tx = " + tx + ", ty = " + ty);

            // Update shape PCA coefficients
            for (int i = 4; i < pcaUpdate.length; i++) {
                pcaUpdate[i] += (float) update[i];
            }

            // Replot
            result.reconstructPCAandNorm(pca, average, pcaUpdate, 2, null);
            dispTemp.copy(result);
            // Only the display copy is mapped to image coordinates. result stays in the 128x128
            // frame, because the next iteration samples fimg in that frame.
            for (int i = 0; i < dispTemp.size(); i++) {
                Point2D.Float q = dispTemp.getPoint(i);
                q.x = rect.x + q.x * rect.width / 128f;
                q.y = rect.y + q.y * rect.height / 128f;
            }
            if (izp != null) {
                izp.setTemplate(dispTemp);
                izp.paint(izp.getGraphics());
            }
        }

        // Compute full scale template to display
        for (int i = 0; i < result.size(); i++) {
            Point2D.Float q = result.getPoint(i);
            q.x = rect.x + q.x * rect.width / 128f;
            q.y = rect.y + q.y * rect.height / 128f;
        }
        result.recalculateContours();
        return result;
    }

    /** 
     * Extracts a set of positive or negative example training images
     * 
     * @param tem - template of points to extract patches at
     * @param fimg - image to extract patches from 
     * @param rect - face detection rectangle
     * @param minOffset - minimum distance from control point
     * @param maxOffset - maximum distance of each patch from control point
     */
    public FloatImage[] getStrip(Template tem, FloatImage fimg, Rectangle rect, int minOffset, int maxOffset) {
        FloatImage[] strip = new FloatImage[tem.size()];
        for (int i = 0; i < tem.size(); i++) {
            // Each axis offset is first drawn in [-(max-min), max-min], then pushed away from zero
            // by minOffset, and zero itself goes to +minOffset. With min 2 and max 10 every offset
            // lies in [-10,-2] or [2,10]. With min 0 and max 1 it is -1, 0 or 1.
            int xoff = (int) Math.round(2 * (Math.random() - 0.5) * (maxOffset - minOffset));
            int yoff = (int) Math.round(2 * (Math.random() - 0.5) * (maxOffset - minOffset));
            xoff = (xoff < 0 ? xoff - minOffset : xoff + minOffset);
            yoff = (yoff < 0 ? yoff - minOffset : yoff + minOffset);
            Point2D.Float p = tem.getPoint(i);
            // This maps an original-image point into the 128x128 face frame. With p.x 150, rect.x
            // 100 and width 200, X is 32. The patch's top-left is offset by pwidth/2 (10) so the
            // point lies at its centre.
            float X = (p.x - rect.x) * 128f / rect.width;
            float Y = (p.y - rect.y) * 128f / rect.height;
            FloatImage patch = fimg.getSubImage((int) (X + xoff - pwidth / 2), (int) (Y + yoff - pwidth / 2), pwidth, pwidth);
            patch.normalise(0, 1);
            strip[i] = patch;
            // Priors collect only from exact-centre strips, so each accepted image adds once per
            // point. priors must already hold tem.size() entries.
            if ((rect != null) && (maxOffset == 0) && (minOffset == 0)) {
                double[] pr = priors.get(i);
                pr[0] += X;
                pr[1] += Y;
                pr[2] += X * X;
                pr[3] += Y * Y;
                pr[4] += X * Y;
            }
        }
        return strip;
    }

    /** 
     * Gets a response surface for a single point
     * 
     * @param fimg - image in which response is computed
     * @param tem - current template
     * @param pnum - index of point being computed
     * @param model - classifier
     * @param size - size of response surface
     * @param swidth - image width of subimages
     */
    private FloatImage getResponse(FloatImage fimg, Template tem, int pnum, svm_model model, int size, int swidth) {

        // Get image subregion and compute response
        FloatImage response = new FloatImage(size, size);
        double[] pr = priors.get(pnum);
        double prx = pr[0];
        double pry = pr[1];
        double prxx = pr[2];
        double pryy = pr[3];
        double prxy = pr[4];
        // The determinant of the prior covariance is clamped to at least 1, so a degenerate or
        // negative value cannot make the weight infinite or the square root NaN. PXX, PYY and PXY
        // are the entries of the inverse covariance.
        double det = (prxx * pryy - prxy * prxy);
        det = (det < 1 ? 1 : det);
        double weight = 1 / (2 * Math.PI * Math.sqrt(det));
        double PXX = pryy / det;
        double PYY = prxx / det;
        double PXY = -prxy / det;

        // Calculate image coordinates of patch center
        Point2D.Float p = tem.getPoint(pnum);
        // size / 2 uses integer division, so size 25 gives offsets -12 to +11: a 24x24 grid
        // written into pixels 0..23 of the 25x25 response.
        for (float y = p.y - size / 2; y < p.y + size / 2; y++) {
            for (float x = p.x - size / 2; x < p.x + size / 2; x++) {

                // Extract training pattern from image
                FloatImage patch = fimg.getSubImage((int) (x - swidth / 2), (int) (y - swidth / 2), swidth, swidth);

                // Normalise subimage
                patch = patch.resize(pwidth, pwidth);
                patch.normalise(0, 1);

                // Apply training pattern to classifier
                int m = pwidth * pwidth;
                svm_node[] xn = new svm_node[m];
                int n = 0;
                for (int k = 0; k < pwidth; k++) {
                    for (int l = 0; l < pwidth; l++) {
                        xn[n] = new svm_node();
                        xn[n].index = n + 1;
                        xn[n].value = patch.get_nocheck(k, l);
                        n++;
                    }
                }

                // Compute probabilities
                double[] prob_estimates = new double[svm.svm_get_nr_class(model)];
                double v = svm.svm_predict_probability(model, xn, prob_estimates);
                double dx = (x - prx);
                double dy = (y - pry);
                double dX = PXX * dx + PXY * dy;
                double dY = PXY * dx + PYY * dy;
                double d = -0.5 * (dx * dX + dy * dY);
                double u = weight * Math.exp(d);
                // A location keeps its prior weight only where the classifier predicts the
                // positive label 1.0 used in training. Everywhere else the response is 0.
                if (v == 1) {
                    v = u;
                } else {
                    v = 0;
                }
                response.set((int) (x - p.x + size / 2), (int) (y - p.y + size / 2), (float) v);
            }
        }
        return response;
    }

    /** 
     * Gets the response mean and covariance for a single point
     * 
     * @param fimg - image in which response is computed
     * @param tem - current template
     * @param pnum - index of point being computied
     * @param model - classifier
     * @param size - size of response surface
     * @param swidth - image width of subimages
     */
    private double[] getModelResponse(FloatImage fimg, Template tem, int pnum, svm_model model, int size, int swidth) {

        // Get image subregion and compute response
        double[] pr = priors.get(pnum);
        double prx = pr[0];
        double pry = pr[1];
        double prxx = pr[2];
        double pryy = pr[3];
        double prxy = pr[4];
        double det = prxx * pryy - prxy * prxy;
        det = (det < 1 ? 1 : det);
        double weight = 1 / (2 * Math.PI * Math.sqrt(det));
        double PXX = pryy / det;
        double PYY = prxx / det;
        double PXY = -prxy / det;

        // Calculate image coordinates of patch center
        Point2D.Float p = tem.getPoint(pnum);

        // Calculate mean & and covariances
        double px = 0, py = 0, pxx = 0, pyy = 0, pxy = 0, w = 0;
        for (float y = p.y - size / 2; y < p.y + size / 2; y++) {
            for (float x = p.x - size / 2; x < p.x + size / 2; x++) {

                // Extract training pattern from image
                FloatImage patch = fimg.getSubImage((int) (x - swidth / 2), (int) (y - swidth / 2), swidth, swidth);

                // Normalise subimage
                patch = patch.resize(pwidth, pwidth);
                patch.normalise(0, 1);

                // Apply training pattern to classifier
                int m = pwidth * pwidth;
                svm_node[] xn = new svm_node[m];
                int n = 0;
                for (int k = 0; k < pwidth; k++) {
                    for (int l = 0; l < pwidth; l++) {
                        xn[n] = new svm_node();
                        xn[n].index = n + 1;
                        xn[n].value = patch.get_nocheck(k, l);
                        n++;
                    }
                }

                // Compute probabilities
                double[] prob_estimates = new double[svm.svm_get_nr_class(model)];
                double v = svm.svm_predict_probability(model, xn, prob_estimates);
                if (v == 1) {
                    double dx = (x - prx);
                    double dy = (y - pry);
                    double dX = PXX * dx + PXY * dy;
                    double dY = PXY * dx + PYY * dy;
                    double d = -0.5 * (dx * dX + dy * dY);
                    double u = weight * Math.exp(d);
                    px += x * u;
                    py += y * u;
                    pxx += x * x * u;
                    pxy += x * y * u;
                    pyy += y * y * u;
                    w += u;
                }
            }
        }

        // Normalisation
        if (w != 0) {
            px /= w;
            py /= w;
            pxx /= w;
            pyy /= w;
            pxy /= w;
            pxx -= px * px;
            pxy -= px * py;
            pyy -= py * py;
        } else {
            px = p.x;
            py = p.y;
            pxx = 100;
            pxy = 0;
            pyy = 100;
        }
        double[] response = {px, py, pxx, pyy, pxy};
        return response;
    }

    /** 
     * Gets the response mean and covariance for a single point from random samples
     * 
     * @param fimg - image in which response is computed
     * @param tem - current template
     * @param pnum - index of point being computied
     * @param model - classifier
     * @param size - size of response surface
     * @param swidth - image width of subimages
     */
    private double[] getModelSampleResponse(FloatImage fimg, Template tem, int pnum, svm_model model, int size, int swidth) {

        // Get image subregion and compute response
        double[] pr = priors.get(pnum);
        double prx = pr[0];
        double pry = pr[1];
        double prxx = pr[2];
        double pryy = pr[3];
        double prxy = pr[4];
        double det = prxx * pryy - prxy * prxy;
        det = (det < 1 ? 1 : det);
        double weight = 1 / (2 * Math.PI * Math.sqrt(det));
        double PXX = pryy / det;
        double PYY = prxx / det;
        double PXY = -prxy / det;

        // Calculate image coordinates of patch center
        Point2D.Float p = tem.getPoint(pnum);

        // Calculate mean & and covariances
        double px = 0, py = 0, pxx = 0, pyy = 0, pxy = 0, w = 0;
        // 100 positions drawn uniformly from a size-by-size square centred on the point, instead
        // of the full grid.
        for (int i = 0; i < 100; i++) {
            float x = p.x + size * (float) (Math.random() - 0.5f);
            float y = p.y + size * (float) (Math.random() - 0.5f);

            // Extract training pattern from image
            FloatImage patch = fimg.getSubImage((int) (x - swidth / 2), (int) (y - swidth / 2), swidth, swidth);

            // Normalise subimage
            patch = patch.resize(pwidth, pwidth);
            patch.normalise(0, 1);

            // Apply training pattern to classifier
            int m = pwidth * pwidth;
            svm_node[] xn = new svm_node[m];
            int n = 0;
            for (int k = 0; k < pwidth; k++) {
                for (int l = 0; l < pwidth; l++) {
                    xn[n] = new svm_node();
                    xn[n].index = n + 1;
                    xn[n].value = patch.get_nocheck(k, l);
                    n++;
                }
            }

            // Compute probabilities
            double[] prob_estimates = new double[svm.svm_get_nr_class(model)];
            double v = svm.svm_predict_probability(model, xn, prob_estimates);
            if (v == 1) {
                double dx = (x - prx);
                double dy = (y - pry);
                double dX = PXX * dx + PXY * dy;
                double dY = PXY * dx + PYY * dy;
                double d = -0.5 * (dx * dX + dy * dY);
                double u = weight * Math.exp(d);
                px += x * u;
                py += y * u;
                pxx += x * x * u;
                pxy += x * y * u;
                pyy += y * y * u;
                w += u;
            }
        }

        // Normalisation
        if (w != 0) {
            px /= w;
            py /= w;
            pxx /= w;
            pyy /= w;
            pxy /= w;
            pxx -= px * px;
            pxy -= px * py;
            pyy -= py * py;
        } else {
            px = p.x;
            py = p.y;
            pxx = 100;
            pxy = 0;
            pyy = 100;
        }
        double[] response = {px, py, pxx, pyy, pxy};
        return response;
    }

    /** 
     * Enlarges a rectangular area
     * 
     * @param percent - enlargement factor
     * @param rect - rectangle in which detection takes place
     */
    private Rectangle enlarge(float percent, Rectangle rect) {

        // Enlarge the square from which the face was detected to give appx. the whole face
        Rectangle big = new Rectangle((int) (rect.x - (percent - 1) * rect.width / 2), rect.y, (int) (rect.width * percent), (int) (rect.height * percent));
        return big;
    }

    /**
     * Builds one +1/-1 problem per point from that point's column of the strips. With doCV it only
     * tunes C and gamma; otherwise it trains and appends a model, so models must start empty for
     * index i to match point i.
     */
    public boolean processPatches(ArrayList<FloatImage[]> patches, ArrayList<FloatImage[]> negativePatches, boolean doCV) throws IOException {

        // Train classifier for each point
        for (int i = 0; i < count; i++) {
            Vector<Double> vy = new Vector();
            Vector<svm_node[]> vx = new Vector();
            // Add positive examples or  patches
            for (int j = 0; j < patches.size(); j++) {
                FloatImage patch = patches.get(j)[i];
                int m = pwidth * pwidth;
                svm_node[] x = new svm_node[m];
                int n = 0;
                for (int k = 0; k < pwidth; k++) {
                    for (int l = 0; l < pwidth; l++) {
                        x[n] = new svm_node();
                        // Feature indices run 1..pwidth² in row-major patch order.
                        x[n].index = n + 1;
                        x[n].value = patch.get_nocheck(k, l);
                        n++;
                    }
                }
                vx.addElement(x);
                vy.addElement(1.0);
            }

            // Add negative examples or patches
            for (int j = 0; j < negativePatches.size(); j++) {
                FloatImage patch = negativePatches.get(j)[i];
                int m = pwidth * pwidth;
                svm_node[] x = new svm_node[m];
                int n = 0;
                for (int k = 0; k < pwidth; k++) {
                    for (int l = 0; l < pwidth; l++) {
                        x[n] = new svm_node();
                        x[n].index = n + 1;
                        x[n].value = patch.get_nocheck(k, l);
                        n++;
                    }
                }
                vx.addElement(x);
                vy.addElement(-1.0);
            }

            // Define problem
            svm_problem prob = new svm_problem();
            prob.l = vy.size();
            prob.x = new svm_node[prob.l][];
            for (int k = 0; k < prob.l; k++) {
                prob.x[k] = vx.elementAt(k);
            }
            prob.y = new double[prob.l];
            for (int k = 0; k < prob.l; k++) {
                prob.y[k] = vy.elementAt(k);
            }

            // Set parameters
            svm_parameter param = new svm_parameter();
            param.svm_type = svm_parameter.C_SVC;
            param.kernel_type = svm_parameter.RBF;
            param.degree = 3;
            param.gamma = gamma[i];
            param.coef0 = 0;
            param.nu = 0.5;
            param.cache_size = 100.0;
            param.C = C[i];
            param.eps = 1e-3;
            param.p = 0.1;
            param.shrinking = 1;
            param.probability = 0;
            param.nr_weight = 0;
            param.weight_label = new int[0];
            param.weight = new double[0];

            // Check parameters
            String error_msg = svm.svm_check_parameter(prob, param);
            // A rejected parameter set stops the whole loop, so later points get no model.
            if (error_msg != null) {
                System.err.print("Error: " + error_msg + "\n");
                return false;
            }

            if (doCV) {
                // Cross-validation on parameters
                double bestC = param.C;
                double bestGamma = param.gamma;
                double maxAccuracy = 0.0;
                int nr_fold = 3;
                // The grid is C = 2^-5 to 2^15 (11 values) by gamma = 2^-15 to 2^3 (10 values), so
                // there are 110 three-fold cross-validations per point. Strict > keeps the first
                // best pair. If every accuracy is 0, the previous C and gamma stay in place.
                for (int c = -5; c <= 15; c += 2) {
                    for (int g = -15; g <= 3; g += 2) {
                        param.C = Math.pow(2.0, c);
                        param.gamma = Math.pow(2.0, g);
                        double accuracy = do_cross_validation(param, prob, nr_fold);
                        if (accuracy > maxAccuracy) {
                            maxAccuracy = accuracy;
                            bestC = param.C;
                            bestGamma = param.gamma;
                        }
                    }
                }
                gamma[i] = param.gamma = bestGamma;
                C[i] = param.C = bestC;
                System.out.println("tuning: " + i + ", C = " + C[i] + ", gamma = " + gamma[i]);
            } else {
                System.out.println("training: " + i + ", C = " + C[i] + ", gamma = " + gamma[i]);
                svm_model model = svm.svm_train(prob, param);
                models.add(model);
            }
        }
        return true;
    }

    /**
     * The regression branch never adds to total_correct, so it returns 0. Only classification
     * gives a usable score.
     */
    private double do_cross_validation(svm_parameter param, svm_problem prob, int nr_fold) {
        int i;
        int total_correct = 0;
        double total_error = 0;
        double sumv = 0, sumy = 0, sumvv = 0, sumyy = 0, sumvy = 0;
        double[] target = new double[prob.l];

        svm.svm_cross_validation(prob, param, nr_fold, target);
        if (param.svm_type == svm_parameter.EPSILON_SVR
                || param.svm_type == svm_parameter.NU_SVR) {
            for (i = 0; i < prob.l; i++) {
                double y = prob.y[i];
                double v = target[i];
                total_error += (v - y) * (v - y);
                sumv += v;
                sumy += y;
                sumvv += v * v;
                sumyy += y * y;
                sumvy += v * y;
            }
            System.out.print("Cross Validation Mean squared error = " + total_error / prob.l + "\n");
            System.out.print("Cross Validation Squared correlation coefficient = "
                    + ((prob.l * sumvy - sumv * sumy) * (prob.l * sumvy - sumv * sumy))
                    / ((prob.l * sumvv - sumv * sumv) * (prob.l * sumyy - sumy * sumy))
                    + "\n");
        } else {
            for (i = 0; i < prob.l; i++) {
                if (target[i] == prob.y[i]) {
                    ++total_correct;
                }
            }
            System.out.print("Cross Validation Accuracy = " + 100.0 * total_correct / prob.l + "%\n");
        }
        return 1.0 * total_correct / prob.l;
    }

    /** 
     * Reads a CLM model from a file
     * 
     * @param file - model file 
     * @throws IOException
     */
    public void read(String file) throws IOException {
        FileReader fr = new FileReader(file);
        try {
        StreamTokenizer st = new StreamTokenizer(fr);
        // '.' is a numeric character under parseNumbers, and it continues a word once a word has
        // started, so "average.tem" is read as one token. Making '_' and ':' word characters keeps
        // names such as "model_0.svm" whole as well.
        st.wordChars('_', '_');
        st.wordChars(':', ':');
        st.eolIsSignificant(false);
        st.parseNumbers();
        File f = new File(file).getAbsoluteFile();
        String directory = f.getParent();
        String separator = File.separator;
        int version = 0;

        // Get file version
        st.nextToken();
        if ((st.ttype == StreamTokenizer.TT_WORD) && (st.sval.equalsIgnoreCase("Version"))) {
            st.nextToken();
            version = (int) st.nval;
        }
        // An unknown version prints a message and leaves every field unchanged.
        switch (version) {
            case 1:
                // Read average template
                st.nextToken();
                average = new Template();
                average.read(directory + separator + st.sval);

                // Read PCA description
                st.nextToken();
                pca = new PCA();
                String pcaName = directory + separator + st.sval;

                // Read PCA matrix
                st.nextToken();
                pcaMat = new BigMat();
                pcaMat.read(directory + separator + st.sval);

                // Read patch width
                st.nextToken();
                pwidth = (int) st.nval;

                // Read number of points
                st.nextToken();
                count = (int) st.nval;

                pca.readBinary(pcaName, 0.9);
                double[] pr = null;
                int i = 0;
                models = new ArrayList<svm_model>();
                priors = new ArrayList<double[]>();
                for (i = 0; i < count; i++) {

                    // Read priors
                    pr = new double[5];
                    priors.add(pr);
                    for (int k = 0; k < 5; k++) {
                        pr[k] = PCA.readDouble(st);
                    }

                    // Read model
                    st.nextToken();
                    svm_model model = svm.svm_load_model(directory + separator + st.sval);
                    models.add(model);
                }
                break;
            default:
                System.out.println("Unknown file version CLMSVM");

        }
        } finally {
            fr.close();
        }
    }

    /** 
     * Writes a CLM model to a file
     * 
     * @param file - model file 
     * @throws IOException
     */
    public void write(String file) throws IOException {
        File f = new File(file).getAbsoluteFile();
        String directory = f.getParent();
        String separator = File.separator;
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        FileWriter fr = new FileWriter(file);

        // Write file version
        fr.write("Version 1\n");

        //Write average template
        fr.write("average.tem\n");
        average.write(new PrintStream(directory + separator + "average.tem"));

        // Write PCA
        pca.writeBinary(directory + separator + "average.pca");
        pcaMat.write(directory + separator + "pcaMat.mat");
        fr.write("average.pca\n");
        fr.write("pcaMat.mat\n");

        fr.write(pwidth + "\n");

        // Write priors
        fr.write(priors.size() + "\n");
        for (int i = 0; i < priors.size(); i++) {
            double[] pr = priors.get(i);
            for (int k = 0; k < 5; k++) {
                fr.write(pr[k] + " ");
            }
            fr.write("\n");

            // Write models
            svm_model model = models.get(i);
            svm.svm_save_model(directory + separator + "model_" + i + ".svm", model);
            fr.write("model_" + i + ".svm\n");
        }
        fr.flush();
        fr.close();
    }

    /**
     * Splits a list file at random: each line goes to args[2] with probability args[1] (for
     * example 0.8 sends about 80%), otherwise to args[3].
     */
    public static void main(String args[]) throws FileNotFoundException, IOException {

        // Open training set description file
        File f = new File(args[0]);
        Scanner sc = new Scanner(f);
        String dir = f.getAbsoluteFile().getParent() + File.separator;
        float percentage = Float.parseFloat(args[1]);
        FileWriter fw1 = new FileWriter(args[2]);
        FileWriter fw2 = new FileWriter(args[3]);

        // Split lines randomly between the two output files
        while (sc.hasNextLine()) {
            String line = sc.nextLine();

            if (Math.random() < percentage) {
                fw1.write(line + "\n");
            } else {
                fw2.write(line + "\n");
            }
        }
        fw1.flush();
        fw1.close();
        fw2.flush();
        fw2.close();
    }
}
