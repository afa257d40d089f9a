package Geodesic;

import Braratia.FloatImage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * this class contains any normal map processing utilities
 * 
 */

public class GeodesicUtils {

    /**
     * This Method is the exponential Map, points are on sphere.
     * Exponential map is defined as a map from the Tangent plane to the sphere.
     * It is used to evaluate back the points after using the log Map.
     * @param tgm is the tangent map input.
     * @param reference is the normal vector at the point of tangency. 
     * The first element of a normal vector is the x component, 
     * the second is y and the third is z.
     * @return a normal map, something equivalent to a transformed RGB image of tangent map.
     */
    public static NormalMap exp_Map(TangentMap tgm, float[] reference) {
        int width = tgm.channels[0].getWidth();
        int height = tgm.channels[0].getHeight();
        NormalMap res = new NormalMap(width, height);

        // The reference normal is the same for every pixel. The size comes from channel 0 of the
        // tangent map.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                res.set(i, j, exp_Map(tgm.get(i, j), reference));
            }
        }
        return res;
    }

    /**
     * This Method is the exponential Map, points are on sphere.
     * Exponential map is defined as a map from the Tangent plane to the sphere.
     * It is used to evaluate back the points after using the log Map.
     * @param tgm is the tangent map input.
     * @param reference is the normal map at each point of tangency. 
     * @return a normal map, something equivalent to a transformed RGB image of tangent map.
     */
    public static NormalMap exp_Map(TangentMap tgm, NormalMap reference) {
        int width = tgm.width;
        int height = tgm.height;
        NormalMap res = new NormalMap(width, height);

        // The reference map is read at each (i, j), so it must be at least as large as tgm.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                res.set(i, j, exp_Map(tgm.get(i, j), reference.get(i, j)));
            }
        }
        return res;
    }

    /**
     * This Method is the exponential Map, points are on sphere.
     * Exponential map is defined as a map from the Tangent plane to the sphere.
     * It is used to evaluate back the points after using the log Map.
     * @param u is the tangent plane point.
     * @param reference is the normal vector at the point of tangency. 
     * The first element of a normal vector is the x component, 
     * the second is y and the third is z.
     * @return the normal vector on the sphere.
     */
    public static float[] exp_Map(float[] u, float[] reference) {
        // Shares the conventions of the single-vector log_Map: reference x and y are swapped
        // before conversion, and the result's x and y are swapped back. Keep both methods in step,
        // or exp_Map will no longer invert log_Map.
        float[] res = new float[3];
        float[] rref = {reference[1], reference[0], reference[2]};
        float[] tmp = cart2Sph(rref);
        // Longitude is shifted by PI here and shifted back in the sph2Cart call. For example, a
        // reference of (0,0,1) gives azimuth atan2(0,0) = 0, so lamnda_r = PI.
        float lamnda_r = (float) tmp[2] + (float) Math.PI;
        float phi_r = (float) tmp[1]; //latitude     
        float c = (float) Math.sqrt(Math.pow(u[0], 2) + Math.pow(u[1], 2));
        // c is the angular distance from the reference. At c = 0, u[1] * sin(c) / c would be 0/0,
        // so a tiny c is used instead. Then sin(c)/c is effectively 1 and the result is the
        // reference itself.
        if (c == 0) {
            c = (float) 1e-20;
        }
        float phi_n = (float) Math.asin((Math.cos(c) * Math.sin(phi_r) + u[1]
                * Math.sin(c) * Math.cos(phi_r) / c));
        float lamnda_n = lamnda_r + (float) Math.atan2(u[0] * Math.sin(c),
                (c * Math.cos(phi_r) * Math.cos(c) - u[1] * Math.sin(phi_r)
                * Math.sin(c)));
        // Radius 1 means the result is always a unit normal, whatever the length of the inputs.
        res = sph2Cart(new float[]{1, phi_n, lamnda_n - (float) Math.PI});
        // Undoes the x/y swap applied to the reference on entry, so the caller gets x first again.
        float swap = res[1]; //swapping
        res[1] = res[0];
        res[0] = swap;

        return res;
    }

    /**
     * This Method is the Logarithmic Map where points are on sphere.
     * Logarithmic map is defined as a map from the sphere
     * (Normal map of the face image) to the Tangent plane.
     * @param nm is the normal map input.
     * @param reference is the normal vector at the point of tangency. 
     * The first element of a normal vector is the x component, 
     * the second is y and the third is z.
     * @return a two channel Tangent map at which the tangent plane can touch the sphere.
     */
    public static TangentMap log_Map(NormalMap nm, float[] reference) {
        int width = nm.channels[0].getWidth();
        int height = nm.channels[0].getHeight();
        TangentMap res = new TangentMap(width, height);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                float[] n = nm.get(i, j);
                float[] u = log_Map(n, reference);
                res.set(i, j, u);
            }
        }
        return res;
    }

    /**
     * This Method is the Logarithmic Map where points are on sphere.
     * Logarithmic map is defined as a map from the sphere
     * (Normal map of the face image) to the Tangent plane.
     * @param nm is the normal map input.
     * @param reference is the normal map at each point of tangency. 
     * @return a two channel Tangent map at which the tangent plane can touch the sphere.
     */
    public static TangentMap log_Map(NormalMap nm, NormalMap reference) {
        int width = nm.channels[0].getWidth();
        int height = nm.channels[0].getHeight();
        TangentMap res = new TangentMap(width, height);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // The reference map is read per pixel, so it must be at least as large as nm.
                res.set(i, j, log_Map(nm.get(i, j), reference.get(i, j)));
            }
        }
        return res;
    }

    /**
     * This Method is the Logarithmic Map where points are on sphere.
     * Logarithmic map is defined as a map from the sphere
     * (Normal map of the face image) to the Tangent plane.
     * @param n is the normal vector input.
     * @param reference is the normal vector at the point of tangency. 
     * @return the two components of the point on the tangent plane.
     */
    public static float[] log_Map(float[] n, float[] reference) {
        float[] res = new float[2];
        // Both vectors get the same x/y swap and PI longitude shift as in exp_Map. The two maps
        // only invert each other while these conventions match.
        float[] rref = {reference[1], reference[0], reference[2]};
        float[] rn = {n[1], n[0], n[2]};
        float[] tmp = cart2Sph(rref);
        float lamnda_r = (float) tmp[2] + (float) Math.PI; //Longitude
        float phi_r = (float) tmp[1]; //latitude
        tmp = cart2Sph(rn);
        float lamnda_n = tmp[2] + (float) Math.PI; //Longitude
        float phi_n = tmp[1]; //latitude
        // c is the great-circle angle between n and the reference, from the spherical law of
        // cosines. The factor c / sin(c) then scales the projected offset so that the tangent
        // vector's length equals that angle.
        float c = (float) Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(phi_r) * Math.sin(phi_n)
                + Math.cos(phi_r) * Math.cos(phi_n)
                * Math.cos(lamnda_n - lamnda_r))));
        float k = (c == 0) ? 1f : (float) (c / Math.sin(c));
        // res[0] is the east-west (longitude) component and res[1] the north-south (latitude)
        // component. exp_Map reads u[0] and u[1] in this same order.
        res[0] = (float) (k * Math.cos(phi_n) * Math.sin(lamnda_n
                - lamnda_r));
        res[1] = (float) (k * (Math.cos(phi_r) * Math.sin(phi_n) - Math.sin(phi_r)
                * Math.cos(phi_n) * Math.cos(lamnda_n - lamnda_r)));
        return res;
    }
    /**
     * Maximum iteration count for geodesicMean and weightedGeodesicMean.
     */
    static int nbIter = 5;

    /**
     * Evaluates the mean of normal vectors rather than simple maths, 
     * by transforming the normals to the tangent plane.
     * @param nm is the normal map input.
     * @param eps is an error tolerance on the change of the geodesic mean from the previous
     * iteration.
     * @return a normal vector showing the average angle, which is calculated using geodesic distance, the first element
     * in the array is x component, the second is y and the third is z.
     */
    public static float[] geodesicMean(NormalMap nm, float eps) {
        // Starts from the normalized arithmetic mean. Each pass moves it to the exp of the mean
        // tangent vector around the current estimate.
        float[] res = mean(nm);
        float diff = 0;
        int iter = 0;
        do {
            //Get the tangent map
            TangentMap tgm = log_Map(nm, res);
            //Get the average of tangent map
            float[] tmp = mean(tgm);
            //Get the exponential of the average to get the geodesic mean in normal 
            //map domain
            float[] tmp1 = exp_Map(tmp, res);
            //Calculate the difference
            diff = (float) Math.sqrt(Math.pow(tmp1[0] - res[0], 2)
                    + Math.pow(tmp1[1] - res[1], 2) + Math.pow(tmp1[2] - res[2], 2));
            res = tmp1;
            iter++;
        } while (diff > eps && iter < nbIter);

        return res;
    }

    /**
     * Evaluates the mean of normal vectors rather than simple maths, 
     * by transforming the normals to the tangent plane.
     * This version assigns some weight to the mean calculation.
     * @param nm is the normal map input.
     * @param eps is an error tolerance on the change of the geodesic mean from the previous
     * iteration.
     * @param weights is a weight map indicating the importance of some normals based on their weights.
     * @return a normal vector showing the average angle, which is calculated using geodesic distance, the first element
     * in the array is x component, the second is y and the third is z.
     */
    public static float[] weightedGeodesicMean(NormalMap nm,
            FloatImage weights, float eps) {
        //first check if size of normal map is equivalent to weight map
        if (nm.height != weights.getHeight() || nm.width != weights.getWidth()) {
            System.err.println("The normal map window and the"
                    + " weights must have same size!");
            // Returns null on a size mismatch, so callers must check before using the result.
            return null;
        }
        float[] res = mean(nm);
        float diff = 0;
        int iter = 0;
        do {
            //Get the tangent map
            TangentMap tgm = log_Map(nm, res);
            //Get the weighted average considering the weights
            float[] tmp = weightedMean(tgm, weights);
            //Get the exponential of the average to get the geodesic mean in normal 
            //map domain
            float[] tmp1 = exp_Map(tmp, res);
            //calculate the difference
            diff = (float) Math.sqrt(Math.pow(tmp1[0] - res[0], 2)
                    + Math.pow(tmp1[1] - res[1], 2) + Math.pow(tmp1[2] - res[2], 2));
            res = tmp1;
            iter++;
        } while (diff > eps && iter < nbIter);

        return res;
    }

    /**
     * Normalized mean of normals.
     * @param nm is the normal map input.
     * @return a normal vector showing the average angle, the first element
     * in the array is x component, the second is y and the third is z.
     */
    public static float[] mean(NormalMap nm) {
        float[] res = new float[]{(float) nm.channels[0].getMean(),
            (float) nm.channels[1].getMean(), (float) nm.channels[2].getMean()};
        res = normalize(res);
        return res;
    }

    /**
     * Mean of tangent maps.
     * @param tgm is the tangent map input.
     * @return the means of the two tangent map channels.
     */
    public static float[] mean(TangentMap tgm) {
        float[] res = new float[]{(float) tgm.channels[0].getMean(),
            (float) tgm.channels[1].getMean()};
        return res;
    }

    /**
     * this method will return a mean of a tangent map taking into considerations some weights of values
     * @param tgm the tangent map
     * @param weights the weight image
     * @return array of floats representing means of tangent maps weighted by some weights
     */
    public static float[] weightedMean(TangentMap tgm, FloatImage weights) {
        //first check if size of tangent map is equivalent to weight map
        if (tgm.height != weights.getHeight() || tgm.width != weights.getWidth()) {
            System.err.println("The tangent map window and the"
                    + " weights must have same size!");
            return null;
        }
        // Works on tmp, filled from tgm by copy, and multiplies that by the weights before taking
        // channel sums and dividing them by the sum of the weights.
        TangentMap tmp = new TangentMap();
        tmp.copy(tgm);
        tmp.channels[0].multiply(weights);
        tmp.channels[1].multiply(weights);
        float wsum = (float) weights.sum();
        float[] res = new float[]{(float) tmp.channels[0].sum() / wsum,
            (float) tmp.channels[1].sum() / wsum};
        return res;
    }

    /**
     * this method will return a weighted sum of each channel of an image
     * @param img the image
     * @param weights the weight image
     * @return array of floats representing the sums of each channel weighted by some weights
     */
    public static float[] weightedMean(MultiChannelFloatImage img, FloatImage weights) {
        //first check if size of tangent map is equivalent to weight map
        if (img.height != weights.getHeight() || img.width != weights.getWidth()) {
            System.err.println("The tangent map window and the"
                    + " weights must have same size!");
            return null;
        }
        // A TangentMap is used only as a holder for the copied channels. The loop still runs over
        // img.nbChannels.
        TangentMap tmp = new TangentMap();
        tmp.copy(img);
        float[] res = new float[img.nbChannels];
        for (int c = 0; c < img.nbChannels; c++) {
            tmp.channels[c].multiply(weights);
            float sum = (float) tmp.channels[c].sum();
            res[c] = sum;
        }

        return res;
    }

    /**
     * Separate low/high frequencies of normal map using a filter.
     * @param nm normal map to be separated
     * @param loFilt the low frequency filter
     * @return a two MultiChannelFloatImage images, the first one (0) is the 
     * Low frequency image, the second (1) is the rotation map.
     */
    public static MultiChannelFloatImage[] separateLowHighFreqrencies(NormalMap nm,
            float[] loFilt, int m, int filter_dim_x, int filter_dim_y, int scale, boolean geodesicMin) {
        MultiChannelFloatImage[] res = new MultiChannelFloatImage[2];
        // The filter must be square. For example, length 25 gives 5 and passes, while 24 gives
        // about 4.899 and returns null. The side length is not passed on; filter_dim_x and
        // filter_dim_y are used instead.
        float filt_dim_x = (float) Math.sqrt(loFilt.length);
        if (filt_dim_x - Math.floor(filt_dim_x) != 0) {
            System.err.println("Filter must be square!!");
            return null;
        }
        float filt_dim_y = filt_dim_x;
        // The low-frequency map must exist first, because the rotation map is measured relative to
        // it. The cast assumes convolve returns a NormalMap.
        res[0] = nm.convolve(loFilt, m, filter_dim_x, filter_dim_y, scale, geodesicMin);
        res[1] = nm.rotateTo((NormalMap) res[0]);
        return res;
    }

    /**
     * Separate low/high frequencies of normal map using a filter.
     * @param nm normal map to be separated
     * @param loFilt the low frequency filter
     * @param mask is a binary mask image, pixels of which is zero will 
     * be be excluded from the convolution procedure.
     * @return a two MultiChannelFloatImage images, the first one (0) is the 
     * Low frequency image, the second (1) is the rotation map.
     */
    public static MultiChannelFloatImage[] separateLowHighFreqrencies(NormalMap nm,
            float[] loFilt, int m, int filter_dim_x, int filter_dim_y, MultiChannelFloatImage mask, int scale) {
        MultiChannelFloatImage[] res = new MultiChannelFloatImage[2];
        float filt_dim_x = (float) Math.sqrt(loFilt.length);
        if (filt_dim_x - Math.floor(filt_dim_x) != 0) {
            System.err.println("Filter must be square!!");
            return null;
        }
        // Same order as the unmasked version: convolve with the mask, then compute rotations to
        // that result using the same mask.
        res[0] = nm.convolve(loFilt, m, filter_dim_x, filter_dim_y, mask, scale);
        res[1] = nm.rotateTo((NormalMap) res[0], mask);
        return res;
    }

    /**
     * Separate low/high frequencies of normal map using a filter.
     * @param nm normal map to be separated
     * @param loFilt the low frequency filter
     * @param mask is a binary mask image, pixels of which is zero will 
     * be be excluded from the convolution procedure.
     * @param geodesic is flag of whether to to geodesic mean, or simple average.
     * @return a two MultiChannelFloatImage images, the first one (0) is the 
     * Low frequency image, the second (1) is the rotation map.
     */
    public static MultiChannelFloatImage[] separateLowHighFreqrencies(NormalMap nm,
            float[] loFilt, int m, int filter_dim_x, int filter_dim_y, 
            MultiChannelFloatImage mask, int scale, boolean geodesic) {
        MultiChannelFloatImage[] res = new MultiChannelFloatImage[2];
        float filt_dim_x = (float) Math.sqrt(loFilt.length);
        if (filt_dim_x - Math.floor(filt_dim_x) != 0) {
            System.err.println("Filter must be square!!");
            return null;
        }
        res[0] = nm.convolve(loFilt, m, filter_dim_x, filter_dim_y, scale, mask, geodesic);
        res[1] = nm.rotateTo((NormalMap) res[0], mask);
        return res;
    }

    /**
     * Separate low/high frequencies of an HSV Image using a filter.
     * There will be no color on the frequency image, 
     * it will be to be added to the reconstructed Low frequencies image.
     * @param img image to be separated
     * @param loFilt the low frequency filter
     * @param mask is a binary mask image, pixels of which is zero will 
     * be be excluded from the convolution procedure.
     * @return a two MultiChannelFloatImage images, the first one (0) is the 
     * Low frequency image, the second (1) is the frequency image.
     */
    public static MultiChannelFloatImage[] separateLowHighFreqrenciesHSV(MultiChannelFloatImage img,
            float[] loFilt, MultiChannelFloatImage mask, int m, int filter_dim_x, int filter_dim_y, int scale) {
        MultiChannelFloatImage[] res = new MultiChannelFloatImage[2];
        float filt_dim_x = (float) Math.sqrt(loFilt.length);
        if (filt_dim_x - Math.floor(filt_dim_x) != 0) {
            System.err.println("Filter must be square!!");
            return null;
        }
        // Only saturation (1) and value (2) are low-pass filtered. Hue from toHSV is kept
        // unfiltered.
        res[0] = img.toHSV();
        res[0].setChannel(1, res[0].getChannel(1).convolve(loFilt, m, filter_dim_x, filter_dim_y, mask, scale));
        res[0].setChannel(2, res[0].getChannel(2).convolve(loFilt, m, filter_dim_x, filter_dim_y, mask, scale));

        res[1] = new MultiChannelFloatImage(img.width, img.height, img.nbChannels);
        //Just to draw the different HSV channels
        MultiChannelFloatImage test1 = new MultiChannelFloatImage(img.width, img.height, 1);
        MultiChannelFloatImage test2 = new MultiChannelFloatImage(img.width, img.height, 1);
        MultiChannelFloatImage test3 = new MultiChannelFloatImage(img.width, img.height, 1);

        for (int i = 0; i < img.width; i++) {
            for (int j = 0; j < img.height; j++) {
                float[] v1 = img.get(i, j);
                //the low frequencies HSV
                float[] hsv0 = res[0].get(i, j);
                //Calc HSV (range 0-1)
                float[] hsv1 = Color.RGBtoHSB((int) v1[0], (int) v1[1], (int) v1[2], null);
                //test only 
                test1.set(i, j, new float[]{(float) hsv1[0]});
                test2.set(i, j, new float[]{(float) hsv1[1]});
                test3.set(i, j, new float[]{(float) hsv1[2]});

                //The frequencies, save only changes in HSV.
                res[1].set(i, j, new float[]{0, hsv1[1] - hsv0[1], hsv1[2] - hsv0[2]});
            }
        }
        //to draw the changes in the channels
        test1.rescaleIntensity(0, 255.0f);
        test2.rescaleIntensity(0, 255.0f);
        test3.rescaleIntensity(0, 255.0f);
        test1.wrinteGrey(0, "/home/user/Tmp/test1.bmp");
        test2.wrinteGrey(0, "/home/user/Tmp/test2.bmp");
        test3.wrinteGrey(0, "/home/user/Tmp/test3.bmp");

        return res;
    }

    /**
     * Separate low/high frequencies of a multi-channel image using a filter.
     * @param img image to be separated
     * @param loFilt the low frequency filter
     * @param mask is a binary mask image, pixels of which is zero will 
     * be be excluded from the convolution procedure.
     * @return a two MultiChannelFloatImage images, the first one (0) is the 
     * Low frequency image, the second (1) is the frequency image.
     */
    public static MultiChannelFloatImage[] separateLowHighFreqrencies(MultiChannelFloatImage img,
            float[] loFilt, MultiChannelFloatImage mask, int m, int filter_dim_x, int filter_dim_y, int scale) {
        MultiChannelFloatImage[] res = new MultiChannelFloatImage[2];
        float filt_dim_x = (float) Math.sqrt(loFilt.length);
        if (filt_dim_x - Math.floor(filt_dim_x) != 0) {
            System.err.println("Filter must be square!!");
            return null;
        }

        res[0] = img.convolve(loFilt, m, filter_dim_x, filter_dim_y, mask, scale);
        res[1] = img.substract(res[0], mask);
        return res;
    }

    /**
     * It converts normal map into slant and tilt map.
     * @param nm input normal map
     * @return a map whose first element is the azimuth (tilt) and
     * the second the elevation (slant) of each normal.
     */
    static SlantTiltMap slant_tilt_Map(NormalMap nm) {
        int width = nm.channels[0].getWidth();
        int height = nm.channels[0].getHeight();
        SlantTiltMap res = new SlantTiltMap(width, height);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                //u will contain spherical coordinates of the point
                float[] n = nm.get(i, j);
                float[] u = cart2Sph(n);
                // Index 0 takes the azimuth (tilt) and index 1 keeps the elevation (slant). No x/y
                // swap is applied here, unlike in log_Map and exp_Map.
                u[0] = u[2];
                u[1] = u[1];
                res.set(i, j, u);
            }
        }
        return res;
    }

    /**
     * Compute rotation pyramid for a certain normal map.
     * @param nm the normal map for which we need the pyramid
     * @param loFilt the low frequency filter
     * @param mask the corresponding mask
     * @return the rotation maps of each level followed by the
     * remaining low frequency normal map.
     */
    public static MultiChannelFloatImage[] computeRotationPyramid(NormalMap nm, int level, float[] loFilt, MultiChannelFloatImage mask,
            int m, int filter_dim_x, int filter_dim_y) {
        // Holds one rotation map per level, plus the final low-frequency normal map in the last
        // slot. With level = 0 it holds only nm.
        MultiChannelFloatImage[] res = new MultiChannelFloatImage[level + 1];
        NormalMap lnm = nm;
        for (int i = 0; i < level; i++) {
            // Each level uses scale 1 and a plain (non-geodesic) average.
            MultiChannelFloatImage[] lh = separateLowHighFreqrencies(lnm, loFilt, m, filter_dim_x, filter_dim_y, mask, 1, false);
            lnm = (NormalMap) lh[0];
            res[i] = (RotationMap) lh[1];

            // The last level is not reduced, so res[level] keeps the size of the last rotation
            // map.
            if (i < level - 1) {
                lnm = lnm.reduce(loFilt, m, filter_dim_x, filter_dim_y);
                // Plain subsampling keeps the mask values 1 or 255 that rotateTo tests for.
                mask = mask.reduce(new float[]{1}, 0, 1, 1);
            }
        }
        res[level] = lnm;

        return res;
    }

    /**
     * Method used to write the rotation pyramid.
     * @param rotPyr is the rotation pyramid as computed by computeRotationPyramid(...) Method.
     * @param file is the file to be saved.
     */
    public static void writeRotationPyramid(MultiChannelFloatImage[] rotPyr, String file) {
        int level = rotPyr.length - 1;
        // The canvas is twice the finest map plus 2 pixels per level. For example, width 64 with 3
        // levels gives w = 2 * 64 + 6 = 134.
        int w = (rotPyr[0].width * 2 + 2 * level) / 1;
        int h = (rotPyr[0].height * 2 + 2 * level) / 1;
        BufferedImage imRGB = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int l = 0; l < level; l++) {
            RotationMap rm = (RotationMap) rotPyr[l];
            //To center the rotated axis maps.
            int s_w = w / (int) Math.pow(2, l + 1) + 2;
            int s_h = h / (int) Math.pow(2, l + 1) + 2;

            // The last 4 rows and columns of each rotation map are not drawn.
            for (int i = 0; i < (rm.width - 4); i++) {
                for (int j = 0; j < (rm.height - 4); j++) {
                    // Maps axis components from [-1,1] to [0,255]: -1 gives 0, 0 gives 127.5, and
                    // 1 gives 255.
                    float pix_r = (rm.getRotationAxis(i, j)[0] + 1) * 255f / 2f;
                    float pix_g = (rm.getRotationAxis(i, j)[1] + 1) * 255f / 2f;
                    float pix_b = (rm.getRotationAxis(i, j)[2] + 1) * 255f / 2f;
                    //red axis
                    if (i + s_w >= 0 && i + s_w < w - 2 && j > 0 && j < h - 2) {
                        imRGB.getRaster().setPixel(i + s_w, j, new float[]{pix_r, pix_r, pix_r});
                    }
                    //green axis                    
                    if (i + s_w >= 0 && i + s_w < w - 2 && j + s_h > 0 && j + s_h < h - 2) {
                        imRGB.getRaster().setPixel(i + s_w, j + s_h, new float[]{pix_g, pix_g, pix_g});
                    }
                    //blue axis
                    if (i >= 0 && i < w - 2 && j + s_h > 0 && j + s_h < h - 2) {
                        imRGB.getRaster().setPixel(i, j + s_h, new float[]{pix_b, pix_b, pix_b});
                    }
                }
            }
        }

        //the coarsest level, the remaining low frequency normal map
        NormalMap nm = (NormalMap) rotPyr[level];
        // The coarsest normal map fills the top-left corner. With w = 134 and 3 levels, that
        // region is 134 / 8 = 16 pixels wide.
        int s_w = w / (int) Math.pow(2, level);
        int s_h = h / (int) Math.pow(2, level);
        for (int i = 0; i < Math.min(s_w, nm.width); i++) {
            for (int j = 0; j < Math.min(s_h, nm.height); j++) {
                float[] pix = new float[]{(nm.get(i, j)[0] + 1) * 255f / 2f,
                    (nm.get(i, j)[1] + 1) * 255f / 2f,
                    (nm.get(i, j)[2] + 1) * 255f / 2f};
                imRGB.getRaster().setPixel(i, j, pix);
            }
        }
        try {
            ImageIO.write(imRGB, "bmp", new File(file));
        } catch (IOException ex) {
            // Write failures are logged only; the caller gets no exception.
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * computes dot product of two vectors
     * @param v1 first vector
     * @param v2 second vector
     * @return the dot product
     */
    public static float dotProduct(float[] v1, float[] v2) {
        float res = 0;
        int l = v1.length;
        if (l != v2.length) {
            System.err.println("Dot Product: vectors must be same length");
            // A length mismatch returns 0, which looks the same as orthogonal vectors.
            return 0;
        }

        for (int i = 0; i < l; i++) {
            res += v1[i] * v2[i];
        }
        return res;
    }

    /**
     * computes cross product of two vectors
     * @param v1 first vector
     * @param v2 second vector
     * @return the cross product
     */
    public static float[] crossProduct(float[] v1, float[] v2) {
        int l = v1.length;
        if (l != v2.length || l != 3) {
            System.err.println("Cross Product: vectors must be same length of 3");
            // Returns null for anything but two 3-vectors. Callers such as rotate would then fail
            // when reading the result.
            return null;
        }
        float[] res = new float[l];
        res[0] = v1[1] * v2[2] - v1[2] * v2[1];
        res[1] = v1[2] * v2[0] - v1[0] * v2[2];
        res[2] = v1[0] * v2[1] - v1[1] * v2[0];
        return res;
    }

    /**
     * converts Cartesian coordinates to Spherical coordinates.
     * @param v is a float array of 3 values the first is x,
     * the second is y and the third is z
     * @return an array of float in the order: 
     * r, elevation, azimuth respectively.
     */
    public static float[] cart2Sph(float[] v) {
        float[] res = new float[3];
        float tmp = (float) Math.hypot(v[0], v[1]);
        res[0] = (float) Math.hypot(tmp, v[2]);
        // Elevation is measured from the xy-plane, in [-PI/2, PI/2]. Azimuth is in [-PI, PI]. For
        // example, (0,0,1) gives (1, PI/2, 0).
        res[1] = (float) Math.atan2(v[2], tmp);
        res[2] = (float) Math.atan2(v[1], v[0]);


        return res;
    }

    /**
     * converts spherical coordinates to Cartesian coordinates.
     * @param v is a float array of 3 values the first is r,
     * the second is elevation and the third is azimuth.
     * @return an array of float in the order: 
     * x, y, z respectively.
     */
    public static float[] sph2Cart(float[] v) {
        float[] res = new float[3];

        // Inverse of cart2Sph, using the same order (r, elevation, azimuth). For example, (1,
        // PI/2, 0) gives (0,0,1) up to rounding.
        res[2] = (float) (v[0] * Math.sin(v[1]));
        float tmp = (float) (v[0] * Math.cos(v[1]));
        res[1] = (float) (tmp * Math.sin(v[2]));
        res[0] = (float) (tmp * Math.cos(v[2]));

        return res;
    }

    /**
     * normalize vector
     * @param v input vector
     * @return the normalized vector
     */
    public static float[] normalize(float[] v) {
        float[] res = new float[v.length];
        float sum = 0;
        for (int i = 0; i < v.length; i++) {
            sum += Math.pow(v[i], 2);
        }
        // A zero vector makes sum 0, so every component becomes 0/0 = NaN.
        sum = (float) Math.sqrt(sum);

        for (int i = 0; i < v.length; i++) {
            res[i] = v[i] / sum;
        }
        return res;
    }

    /**
     * this method generates a Gaussian kernel.
     * @param size_x size of filter window in the x-direction
     * @param size_y size of filter window in the y-direction
     * @return an array of float storing filter values
     */
    public static float[] generateGaussian(int size_x, int size_y) {
        // Even sizes are bumped to odd so there is a centre cell. For example, 4 becomes 5 with
        // centre index 2.
        if (size_x % 2 == 0) {
            size_x++;
        }
        if (size_y % 2 == 0) {
            size_y++;
        }
        float[] res = new float[size_x * size_y];
        int x, y;

        int mean_x = size_x / 2;
        int mean_y = size_y / 2;
        // sigma = size / 6.4, so the window spans about ±3.2 sigma. For example, size 5 gives
        // sigma 0.78125.
        float sigma_x = (float) (size_x / 6.4);
        float sigma_y = (float) (size_y / 6.4);
        float sx2 = sigma_x * sigma_x;
        float sy2 = sigma_y * sigma_y;
        float sxy = sigma_x * sigma_y;
        // A is the continuous 2-D normalization factor. The sampled values are not rescaled, so
        // their sum need not equal 1.
        float A = (float) (1 / (2 * Math.PI * sxy));

        for (int i = 0; i < size_x; i++) {
            x = i - mean_x;
            for (int j = 0; j < size_y; j++) {
                y = j - mean_y;
                // Kernel layout has x as the fast index: element (i, j) is stored at i + size_x *
                // j.
                res[i + size_x * j] = (float) (A * Math.exp(
                        -((x * x / (2f * sx2)) + (y * y / (2f * sy2)))));
            }
        }
        return res;
    }

    /**
     * this method generates a Gaussian kernel.
     * @param size_x size of filter window in the x-direction
     * @param size_y size of filter window in the y-direction
     * @param sigma standard deviation in both directions
     * @return an array of float storing filter values
     */
    public static float[] generateGaussian(int size_x, int size_y, float sigma) {
        if (size_x % 2 == 0) {
            size_x++;
        }
        if (size_y % 2 == 0) {
            size_y++;
        }
        float[] res = new float[size_x * size_y];
        int x, y;

        int mean_x = size_x / 2;
        int mean_y = size_y / 2;
        // Same kernel as the size-based version, but with one given sigma for both directions.
        float sigma_x = sigma;
        float sigma_y = sigma;
        float sx2 = sigma_x * sigma_x;
        float sy2 = sigma_y * sigma_y;
        float sxy = sigma_x * sigma_y;
        float A = (float) (1 / (2 * Math.PI * sxy));

        for (int i = 0; i < size_x; i++) {
            x = i - mean_x;
            for (int j = 0; j < size_y; j++) {
                y = j - mean_y;
                res[i + size_x * j] = (float) (A * Math.exp(
                        -((x * x / (2f * sx2)) + (y * y / (2f * sy2)))));
            }
        }
        return res;
    }

    /**
     * this method generates a Difference of Gaussians filter (DoG).
     * @param size_x size of filter window in the x-direction
     * @param size_y size of filter window in the y-direction
     * @param sigma_1 sigma of first Gaussian
     * @param sigma_2 sigma of second Gaussian
     * @return an array of float storing filter values
     */
    public static float[] generateDoG(int size_x, int size_y,
            float sigma_1, float sigma_2) {
        if (size_x % 2 == 0) {
            size_x++;
        }
        if (size_y % 2 == 0) {
            size_y++;
        }
        float[] res = new float[size_x * size_y];
        int x, y;

        int mean_x = size_x / 2;
        int mean_y = size_y / 2;
        // First Gaussian, isotropic with sigma_1. The second loop subtracts an isotropic sigma_2
        // Gaussian over the same window.
        float sx2 = sigma_1 * sigma_1;
        float sy2 = sigma_1 * sigma_1;
        float sxy = sigma_1 * sigma_1;
        float A = (float) (1 / (2 * Math.PI * sxy));

        for (int i = 0; i < size_x; i++) {
            x = i - mean_x;
            for (int j = 0; j < size_y; j++) {
                y = j - mean_y;
                res[i + size_x * j] = (float) (A * Math.exp(
                        -((x * x / (2f * sx2)) + (y * y / (2f * sy2)))));
            }
        }
        sx2 = sigma_2 * sigma_2;
        sy2 = sigma_2 * sigma_2;
        sxy = sigma_2 * sigma_2;
        A = (float) (1 / (2 * Math.PI * sxy));

        for (int i = 0; i < size_x; i++) {
            x = i - mean_x;
            for (int j = 0; j < size_y; j++) {
                y = j - mean_y;
                res[i + size_x * j] -= (float) (A * Math.exp(
                        -((x * x / (2f * sx2)) + (y * y / (2f * sy2)))));
            }
        }

        return res;
    }

    /**
     * this method generates a Gabor kernel.
     * @param size_x size of filter window in the x-direction
     * @param size_y size of filter window in the y-direction
     * @param theta is orientation of the filter
     * @param lamnda is the wavelength
     * @param aspect_ratio is aspect ratio of Gabor filter
     * @param phase offset in Gabor function
     * @return an array of float storing filter values
     */
    public static float[] generateGabor(int size_x, int size_y,
            float theta, float lamnda, float aspect_ratio, float phase) {
        if (size_x % 2 == 0) {
            size_x++;
        }
        if (size_y % 2 == 0) {
            size_y++;
        }
        float[] res = new float[size_x * size_y];
        int x, y;
        float x_1, y_1, x_1_2, y_1_2;

        int mean_x = size_x / 2;
        int mean_y = size_y / 2;
        // The envelope width follows the window size, the same way as in generateGaussian.
        float sigma_x = (float) (size_x / 6.4);
        float sigma_y = (float) (size_y / 6.4);
        float sx2 = sigma_x * sigma_x;
        float sy2 = sigma_y * sigma_y;
        float aspect_ratio2 = (float) Math.pow(aspect_ratio, 2);



        for (int i = 0; i < size_x; i++) {
            x = i - mean_x;
            for (int j = 0; j < size_y; j++) {
                y = j - mean_y;
                // x_1 and y_1 are the pixel offsets rotated by theta (radians). The cosine carrier
                // runs along x_1 with wavelength lamnda in pixels, and aspect_ratio stretches the
                // envelope along y_1.
                x_1 = (float) (x * Math.cos(theta) + y * Math.sin(theta));
                y_1 = (float) (y * Math.cos(theta) - x * Math.sin(theta));
                x_1_2 = (float) (Math.pow(x_1, 2));
                y_1_2 = (float) (Math.pow(y_1, 2));
                res[i + size_x * j] = (float) (1 / (2 * Math.PI * sigma_x * sigma_y))
                        * (float) Math.exp(-((x_1_2 + y_1_2 * aspect_ratio2) / (2 * sigma_x * sigma_y)))
                        * (float) Math.cos(2 * Math.PI * (x_1 / lamnda) + phase);

            }
        }
        return res;
    }

    /**
     * Rotates a vector about an axis vector by some certain theta.
     * The rotation matrix used is:
     * 
     *  cos(t)+kx^2(1-cos(t))    kxy(1-cos(t))-kzsin(t)    kxz(1-cos(t))+kysin(t)
     *  kxy(1-cos(t))+kzsin(t)   cos(t)+ky^2(1-cos(t))     kyz(1-cos(t))-kxsin(t)
     *  kxz(1-cos(t))-kysin(t)   kyz(1-cos(t))+kxsin(t)    cos(t)+kz^2(1-cos(t))
     *  
     * this is just (R = cos(t)*I + sin(t)*k_cross + (1-cos(t))*k_tensor).
     * 
     * @param v vector to be rotated.
     * @param k rotation axis vector.
     * @param theta angle of rotation.
     * @return a 3 array vector,which is the rotated v, 
     * the x component in the first element rotated v.
     */
    public static float[] rotate(float[] v, float[] k, float theta) {
        // Rodrigues' formula. It is a true rotation only when k has unit length; otherwise the
        // result is scaled and skewed.
        float[] res = new float[3];
        float[] v_cos_theta = new float[3];
        float cos_theta = (float) Math.cos(theta);
        float sin_theta = (float) Math.sin(theta);
        //first part;
        v_cos_theta[0] = v[0] * cos_theta;
        v_cos_theta[1] = v[1] * cos_theta;
        v_cos_theta[2] = v[2] * cos_theta;
        //second part;
        float v_dot_k = dotProduct(v, k);
        // Order matters: k × v, not v × k. Swapping them rotates by -theta.
        float[] k_times_v = crossProduct(k, v);
        //third part
        res[0] = v_cos_theta[0] + sin_theta * k_times_v[0]
                + k[0] * v_dot_k * (1 - cos_theta);
        res[1] = v_cos_theta[1] + sin_theta * k_times_v[1]
                + k[1] * v_dot_k * (1 - cos_theta);
        res[2] = v_cos_theta[2] + sin_theta * k_times_v[2]
                + k[2] * v_dot_k * (1 - cos_theta);

        return res;
    }

    /**
     * 2-norm of vector
     * @param v input vector
     * @return the euclidean length of v
     */
    public static float norm(float[] v) {
        float res = 0f;
        for (int i = 0; i < v.length; i++) {
            res += Math.pow(v[i], 2);
        }
        return (float) Math.sqrt(res);
    }
}
