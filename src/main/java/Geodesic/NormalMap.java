/*
 * Holds a grid of 3D normals as three float channels and converts them to and from 8-bit images by
 * mapping each component from [-1,1] to [0,255]. The filtering methods copy a mirrored window
 * around each pixel into a scratch NormalMap plus a weight image. GeodesicUtils then averages that
 * window either linearly or geodesically. rotateTo builds a RotationMap holding a unit axis and
 * the cosine of the angle per pixel, and correct rotates normals about the negated axis.
 * transferDetail and computeRotationTexton chain frequency separation with these rotation steps.
 * Most masked methods act only where the mask's first channel is exactly 1 or 255.
 */
package Geodesic;

import Braratia.FloatImage;
import Braratia.Template;
import Braratia.Warp;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.jogamp.vecmath.Vector3d;

/**
 * Channels 0, 1 and 2 hold the x, y and z components, and every accessor here reads or writes
 * exactly these three.
 */
public class NormalMap extends MultiChannelFloatImage {

    /**
     * The channels start as empty FloatImages, so callers such as grow, reduce and convolve call
     * setSize or copy before writing pixels.
     */
    public NormalMap() {
        channels = new FloatImage[3];
        nbChannels = 3;
        for (int i = 0; i < nbChannels; i++) {
            channels[i] = new FloatImage();
        }
    }

    public NormalMap(int w, int h) {
        super(w, h, 3);
    }

    public void copy(NormalMap nm) {
        super.copy(nm);
    }

    @Override
    public NormalMap getSubImage(int x, int y, int w, int h) {
        // The w×h channels allocated by the constructor are immediately replaced by each source
        // channel's own sub-image.
        NormalMap sub = new NormalMap(w, h);
        for (int i = 0; i < nbChannels; i++) {
            sub.channels[i] = channels[i].getSubImage(x, y, w, h);
        }
        return (sub);
    }

    @Override
    public BufferedImage getBufImage() {
        BufferedImage res = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int[] tmp = new int[3];
                // Maps -1 to 0, 0 to 127 (127.5 truncated) and 1 to 255. The three samples go to
                // raster bands 0, 1 and 2 in order.
                tmp[0] = (int) ((get(i, j)[0] + 1f) * 255f / 2f);
                tmp[1] = (int) ((get(i, j)[1] + 1f) * 255f / 2f);
                tmp[2] = (int) ((get(i, j)[2] + 1f) * 255f / 2f);
                res.getRaster().setPixel(i, j, tmp);
            }
        }
        return res;
    }

    /**
     * Inverse of getBufImage: byte 0 becomes -1, 255 becomes 1 and 128 becomes about 0.0039.
     * Unlike read, the decoded vectors are not renormalized to unit length.
     */
    public static NormalMap fromBufImage(BufferedImage img) {

        NormalMap nm = new NormalMap(img.getWidth(), img.getHeight());
        for (int i = 0; i < nm.width; i++) {
            for (int j = 0; j < nm.height; j++) {
                float[] tmp = new float[3];
                img.getRaster().getPixel(i, j, tmp);
                tmp[0] = ((tmp[0] * 2f) / 255f) - 1f;
                tmp[1] = ((tmp[1] * 2f) / 255f) - 1f;
                tmp[2] = ((tmp[2] * 2f) / 255f) - 1f;
                nm.set(i, j, tmp);
            }
        }
        return nm;
    }

    @Override
    public void set(int x, int y, float[] v) {
        channels[0].set(x, y, v[0]);
        channels[1].set(x, y, v[1]);
        channels[2].set(x, y, v[2]);
    }

    @Override
    public float[] get(int x, int y) {
        // A new array is built on every call, so callers can modify the result without touching
        // the map.
        return new float[]{
                    channels[0].get(x, y),
                    channels[1].get(x, y),
                    channels[2].get(x, y)
                };
    }

    @Override
    public NormalMap grow(int x, int y) {
        NormalMap res = new NormalMap();
        // The superclass does the actual growing. Its channel references are then placed into a
        // NormalMap so the overridden return type holds, and both objects share the same channel
        // objects.
        MultiChannelFloatImage tmp = super.grow(x, y);
        res.setSize(tmp.width, tmp.height);
        res.channels[0] = tmp.channels[0];
        res.channels[1] = tmp.channels[1];
        res.channels[2] = tmp.channels[2];
        return res;
    }

    // For each pixel of the normal map, compute a window of rotation vectors going from it to
    // its neighbours. Then cluster all these vectors using Kmeans. Return
    // the id of the closest cluster.
    public MultiChannelFloatImage computeRotationTexton(int minRadius, int step, int nbSteps,
            int nbCentres, boolean geodesicMean) {
        // Example: minRadius 2, step 3, nbSteps 3 gives radii 2, 5 and 8, so maxRadius is 8. The
        // window is then 17×17 and the output is 16 pixels narrower and shorter, which keeps every
        // window inside the source.
        int maxRadius = minRadius + (nbSteps - 1) * step;

        int half_w = maxRadius;
        int half_h = maxRadius;
        int w = 2 * half_w + 1;
        int h = 2 * half_h + 1;

        int new_width = width - 2 * half_w;
        int new_height = height - 2 * half_h;

        NormalMap nm = this;
        MultiChannelFloatImage res = new MultiChannelFloatImage(new_width, new_height, 1);

        // Each row of data is one output pixel, in x + y*new_width order, and holds nbSteps blocks
        // of w*h+2 floats. The centre axis terms go at the start of a block. Each neighbour's
        // distance goes at its window position plus 2.
        float[][] data = new float[new_width * new_height][(w * h + 2) * nbSteps];//+2 for rotation centre
        // nm is replaced by its own low-frequency result on each pass, so each larger radius works
        // on a map that earlier passes have already smoothed. The rotation map taken at each
        // radius is the residual at that scale.
        for (int r = minRadius; r <= maxRadius; r += step) {

            // retrieve a low freqency nm of std r and a high frequency RotationMap
            float[] loFilt = GeodesicUtils.generateGaussian(1 + 2 * r, 1 + 2 * r);

            // The Gaussian is (1+2r)×(1+2r), for example 5×5 when r is 2.
            MultiChannelFloatImage mcfi[] = GeodesicUtils.separateLowHighFreqrencies(nm, loFilt, r,
                    1 + 2 * r, 1 + 2 * r, 1, geodesicMean);
            nm = (NormalMap) mcfi[0];
            RotationMap tmp = (RotationMap) mcfi[1];

            RotationMap1 rotMap = new RotationMap1(tmp.width, tmp.height);
            rotMap.copy(tmp);
            // Example: with minRadius 2 and step 3, radius 5 is block 1, so its features start at
            // offset w*h+2.
            int offset = ((r - minRadius) / step) * (w * h + 2);
            for (int x = 0; x < new_width; x++) {
                for (int y = 0; y < new_height; y++) {
                    // Adding half_w and half_h maps an output coordinate back to the matching
                    // source pixel, whose full window fits inside the image.
                    float c_angle = rotMap.getRotationAngle(x + half_w, y + half_h);
                    float c_axis[] = rotMap.getRotationAxis(x + half_w, y + half_h);
                    // The rotation map stores the cosine of the angle, so acos turns it back into
                    // an angle in radians for rotationCompose. centre holds the inverse of the
                    // centre rotation, which is composed with each neighbour's.
                    float centre[] = new float[]{
                        c_axis[0],
                        c_axis[1],
                        c_axis[2],
                        -(float) Math.acos(c_angle)
                    };
                    int index = x + y * new_width;
                    // The first three features of each radius's block are the centre axis scaled
                    // by the stored cosine, not by the angle.
                    data[index][offset] = c_axis[0] * c_angle;
                    data[index][offset + 1] = c_axis[1] * c_angle;
                    data[index][offset + 2] = c_axis[2] * c_angle;
                    // collect the rotation distances to the neighbours and put them into data
                    for (int i = -half_w; i <= half_w; i++) {
                        for (int j = -half_h; j <= half_h; j++) {
                            if (i == 0 && j == 0) {
                                continue;
                            }
                            // Neighbours are sampled at the centre minus (i, j). Because i and j
                            // both run over the full symmetric range, the whole window is still
                            // covered.
                            float n_angle = rotMap.getRotationAngle(x + half_w - i, y + half_h - j);
                            float n_axis[] = rotMap.getRotationAxis(x + half_w - i, y + half_h - j);
                            float neighb[] = new float[]{
                                n_axis[0],
                                n_axis[1],
                                n_axis[2],
                                (float) Math.acos(n_angle)
                            };
                            // Element 3 of the composed rotation is its angle. It serves as the
                            // distance between the neighbour's rotation and the centre's.
                            float dist = RotationMap1.rotationCompose(centre, neighb)[3];
                            int index2 = i + half_w + (j + half_h) * w + offset;
                            data[index][index2 + 2] = dist;
                        }
                    }
                }
            }
        }

        // res1 is read as one cluster label per row of data. Rows whose label is non-zero are
        // printed with their index.
        int res1[] = Weka.runKmeans(data, nbCentres);
        for (int i = 0; i < res1.length; i++) {
            if (res1[i] != 0) {
                System.out.println(i + " , " + res1[i]);
            }
        }

        // index runs from 0 to new_width*new_height-1 and x and y are recovered from it. This
        // matches the x + y*new_width order used to fill data, and the i/j loops only bound the
        // number of iterations.
        int index = 0;
        for (int i = 0; i < new_width; i++) {
            for (int j = 0; j < new_height; j++) {
                float v[] = new float[1];
                v[0] = res1[index];
                int x = index % new_width;
                int y = index / new_width;
                res.set(x, y, v);
                index++;
            }
        }

        return res;
    }

    /**
     * Replaces this map's size and channels with the decoded image. Each component is mapped from
     * [0,255] to [-1,1] and the vector is then renormalized. For example, (255,128,128) decodes to
     * about (1, 0.0039, 0.0039) before normalizing. An IOException from ImageIO.read is logged,
     * and the channels are left as they were.
     */
    public void read(String file) {
        try {
            BufferedImage bimg = ImageIO.read(new File(file));
            width = bimg.getWidth();
            height = bimg.getHeight();
            int pix[] = new int[width * height];
            bimg.getRGB(0, 0, width, height, pix, 0, width);

            float[] data_r = new float[width * height];
            float[] data_g = new float[width * height];
            float[] data_b = new float[width * height];

            for (int y = 0; y < bimg.getHeight(); y++) {
                for (int x = 0; x < bimg.getWidth(); x++) {
                    // getRGB fills pix row by row as packed ints, and Color(int) ignores the alpha
                    // bits.
                    Color c = new Color(pix[x + width * y]);
                    float r = (float) c.getRed();
                    float g = (float) c.getGreen();
                    float b = (float) c.getBlue();
                    r = (r * 2) / 255f - 1f;
                    g = (g * 2) / 255f - 1f;
                    b = (b * 2) / 255f - 1f;
                    float normRGB[] = {r, g, b};
                    normRGB = GeodesicUtils.normalize(normRGB);
                    data_r[x + width * y] = normRGB[0];
                    data_g[x + width * y] = normRGB[1];
                    data_b[x + width * y] = normRGB[2];
                }
            }
            channels[0] = new FloatImage(width, height, data_r);
            channels[1] = new FloatImage(width, height, data_g);
            channels[2] = new FloatImage(width, height, data_b);
        } catch (IOException ex) {
            Logger.getLogger(NormalMap.class.getName()).log(Level.SEVERE, null, ex);
        }


    }

    @Override
    public NormalMap warp(String strSrcTm, String strTrgTm) {
        BufferedImage input = getBufImage();
        Warp w = Warp.createWarp(2, input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), false);
        Template src = new Template();
        Template trg = new Template();
        try (BufferedReader bfSrc = new BufferedReader(new FileReader(strSrcTm));
                BufferedReader bfTrg = new BufferedReader(new FileReader(strTrgTm))) {

            Vector vSrc = new Vector();
            Vector vTrg = new Vector();
            HashMap hmSrc = new HashMap();
            HashMap hmTrg = new HashMap();
            String line = bfSrc.readLine();
            while (line != null) {
                StringTokenizer st = new StringTokenizer(line, ":");
                // A line without two ':'-separated tokens makes nextToken throw, which leads to a
                // null return. If a name repeats, its later line overwrites the earlier one.
                hmSrc.put(st.nextToken(), st.nextToken());
                line = bfSrc.readLine();
            }
            line = bfTrg.readLine();
            while (line != null) {
                StringTokenizer st = new StringTokenizer(line, ":");
                hmTrg.put(st.nextToken(), st.nextToken());
                line = bfTrg.readLine();
            }

            // The larger key set is iterated, and a point is added only when both files have the
            // key. Source and target points are therefore added in the same order and stay paired
            // by index.
            Set<String> keys = hmSrc.size() > hmTrg.size() ? hmSrc.keySet() : hmTrg.keySet();
            Iterator iter = keys.iterator();

            while (iter.hasNext()) {
                Object key = iter.next();
                if (hmSrc.containsKey(key) && hmTrg.containsKey(key)) {
                    String[] tmp = ((String) hmSrc.get(key)).split(" ");
                    src.addPoint(Float.parseFloat(tmp[0]), Float.parseFloat(tmp[1]));
                    tmp = ((String) hmTrg.get(key)).split(" ");
                    trg.addPoint(Float.parseFloat(tmp[0]), Float.parseFloat(tmp[1]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Landmarks are interpolated from src to trg before warpImage uses the result, so this
        // call must precede the warp.
        w.interpolate(src, trg, false, false);
        BufferedImage out = w.warpImage(input);
        return fromBufImage(out);
    }

    /**
     * Keeps the low-frequency part of this map and re-applies the high-frequency rotations of src
     * through the masked correct, using a 50×50 Gaussian with radius 25. The result is null when
     * correct rejects the sizes.
     */
    public NormalMap transferDetail(NormalMap src, MultiChannelFloatImage mask) {

        NormalMap res = new NormalMap();
        int win = 50;

        // 1. filter out the details of This and src
        float loFilt[] = GeodesicUtils.generateGaussian(win, win);
        MultiChannelFloatImage hl[] = GeodesicUtils.separateLowHighFreqrencies(this, loFilt, win / 2, win, win, mask, 1, false);
        res.copy((NormalMap) hl[0]);

        MultiChannelFloatImage hl1[] = GeodesicUtils.separateLowHighFreqrencies(src, loFilt, win / 2, win, win, mask, 1, false);
        RotationMap rm = (RotationMap) hl1[1];
        res = res.correct(rm, mask);

        return res;
    }

    @Override
    public NormalMap reduce(float[] filter, int m, int filter_dim_x, int filter_dim_y) {
        NormalMap res = new NormalMap();
        NormalMap win = new NormalMap(filter_dim_x, filter_dim_y);

        FloatImage weights = new FloatImage(filter_dim_x, filter_dim_y);
        res.setSize((width + 1) / 2, (height + 1) / 2);

        int two_width = 2 * width;
        int two_height = 2 * height;

        int y = 0;
        for (int pix_y = 0; y < height; y += 2, pix_y++) {
            int x = 0;
            for (int pix_x = 0; x < width; x += 2, pix_x++) {
                int j = 0;
                for (int l = y - m; j < filter_dim_y; j++) {
                    // Out-of-range coordinates are folded back by reflection. For height 4: -1
                    // maps to 1, 4 maps to 3 and 5 maps to 2.
                    int z = Math.abs(l) % two_height;
                    if (z >= height) {
                        z = two_height - z - 1;
                    }
                    int i = 0;
                    for (int k = x - m; i < filter_dim_x; i++) {
                        int w = Math.abs(k) % two_width;
                        if (w >= width) {
                            w = two_width - w - 1;
                        }

                        float[] nn = get(w, z);
                        win.set(i, j, nn);
                        weights.set(i, j, filter[i + j * filter_dim_x]);
                        k++;
                    }
                    l++;
                }
                float[] n = GeodesicUtils.weightedMean(win, weights);
                res.set(pix_x, pix_y, n);
            }
        }
        return res;
    }

    /**
     * Filters every pixel at full size. scale spreads the taps apart: with m 1, three taps and
     * scale 2, the taps are at x-2, x and x+2. geodesicMean chooses between the geodesic and the
     * linear weighted mean of the window.
     */
    public NormalMap convolve(float[] filter, int m,
            int filter_dim_x, int filter_dim_y, int scale, boolean geodesicMean) {
        NormalMap res = new NormalMap();
        NormalMap win = new NormalMap(filter_dim_x, filter_dim_y);
        FloatImage weights = new FloatImage(filter_dim_x, filter_dim_y);
        res.setSize(width, height);

        int two_width = 2 * width;
        int two_height = 2 * height;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int j = 0;
                for (int l = y - m * scale; j < filter_dim_y; j++) {
                    int z = Math.abs(l) % two_height;
                    if (z >= height) {
                        z = two_height - z - 1;
                    }
                    int i = 0;
                    for (int k = x - m * scale; i < filter_dim_x; i++) {
                        int w = Math.abs(k) % two_width;
                        if (w >= width) {
                            w = two_width - w - 1;
                        }
                        float[] nn = get(w, z);
                        win.set(i, j, nn);
                        weights.set(i, j, filter[i + j * filter_dim_x]);
                        k += scale;
                    }
                    l += scale;
                }
                float n[] = null;
                if (geodesicMean) {
                    n = GeodesicUtils.weightedGeodesicMean(win, weights, 1e-6f);
                } else {
                    n = GeodesicUtils.weightedMean(win, weights);
                }
                res.set(x, y, n);
            }
        }
        return res;
    }

    /**
     * Returns null if the mask size differs from the map. The result starts as a copy of this map,
     * and only pixels whose mask value is non-zero are filtered. Unlike the other masked methods,
     * this one uses any non-zero value rather than only 1 or 255.
     */
    public NormalMap convolve(float[] filter, int m,
            int filter_dim_x, int filter_dim_y, int scale, MultiChannelFloatImage mask, boolean geodesicMean) {
        if (mask.height != this.height || mask.width != this.width) {
            return null;
        }

        NormalMap res = new NormalMap();
        NormalMap win = new NormalMap(filter_dim_x, filter_dim_y);
        FloatImage weights = new FloatImage(filter_dim_x, filter_dim_y);
        res.copy(this);

        int two_width = 2 * width;
        int two_height = 2 * height;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (mask.get(x, y)[0] == 0) {
                    continue;
                }
                int j = 0;
                for (int l = y - m * scale; j < filter_dim_y; j++) {
                    int z = Math.abs(l) % two_height;
                    if (z >= height) {
                        z = two_height - z - 1;
                    }
                    int i = 0;
                    for (int k = x - m * scale; i < filter_dim_x; i++) {
                        int w = Math.abs(k) % two_width;
                        if (w >= width) {
                            w = two_width - w - 1;
                        }
                        float[] nn = get(w, z);
                        win.set(i, j, nn);
                        weights.set(i, j, filter[i + j * filter_dim_x]);
                        k += scale;
                    }
                    l += scale;
                }
                float n[] = null;
                if (geodesicMean) {
                    n = GeodesicUtils.weightedGeodesicMean(win, weights, 1e-6f);
                } else {
                    n = GeodesicUtils.weightedMean(win, weights);
                }

                res.set(x, y, n);
            }
        }
        return res;
    }

    @Override
    public NormalMap convolve(float[] filter, int m, int filter_dim_x, int filter_dim_y, MultiChannelFloatImage mask, int scale) {
        if (mask.height != this.height || mask.width != this.width) {
            return null;
        }

        NormalMap res = new NormalMap();
        NormalMap win = new NormalMap(filter_dim_x, filter_dim_y);
        FloatImage weights = new FloatImage(filter_dim_x, filter_dim_y);
        res.setSize(width, height);

        int two_width = 2 * width;
        int two_height = 2 * height;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((mask.get(x, y)[0] != 1) && (mask.get(x, y)[0] != 255)) {
                    res.set(x, y, get(x, y));
                    continue;
                }
                int j = 0;
                for (int l = y - m * scale; j < filter_dim_y; j++) {
                    int z = Math.abs(l) % two_height;
                    if (z >= height) {
                        z = two_height - z - 1;
                    }
                    int i = 0;
                    for (int k = x - m * scale; i < filter_dim_x; i++) {
                        int w = Math.abs(k) % two_width;
                        if (w >= width) {
                            w = two_width - w - 1;
                        }
                        float[] nn = get(w, z);
                        win.set(i, j, nn);
                        weights.set(i, j, filter[i + j * filter_dim_x]);
                        k += scale;
                    }
                    l += scale;
                }
                float n[] = null;
                n = GeodesicUtils.weightedGeodesicMean(win, weights, 1e-6f);
                res.set(x, y, n);
            }
        }
        return res;
    }

    /**
     * Always uses scale 1. A null mask selects the unmasked convolve, and otherwise the variant
     * that filters non-zero mask pixels.
     */
    public NormalMap weightedMeanMap(float[] filter, int m, int filter_dim_x, int filter_dim_y,
            MultiChannelFloatImage mask, boolean geodesic) {
        if (mask == null) {
            return convolve(filter, m, filter_dim_x, filter_dim_y, 1, geodesic);
        } else {
            return convolve(filter, m, filter_dim_x, filter_dim_y, 1, mask, geodesic);
        }
    }

    /**
     * Per pixel, the axis is the normalized cross product of this normal and nm's normal. The
     * stored angle is the cosine, the dot product of the normalized vectors. Example: (0,0,1) to
     * (1,0,0) gives axis (0,1,0) and cosine 0, a 90 degree turn. A size mismatch prints a message
     * and returns null.
     */
    public RotationMap rotateTo(NormalMap nm) {
        if (nm.width != width || nm.height != height) {
            System.out.println("Normal map rotation: Normals must be of same size!");
            return (null);
        }

        RotationMap rm = new RotationMap();
        rm.setSize(width, height);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                float r_axis[] = GeodesicUtils.crossProduct(get(i, j), nm.get(i, j));
                rm.setRotationAxis(i, j, GeodesicUtils.normalize(r_axis));
                float r_angle = GeodesicUtils.dotProduct(GeodesicUtils.normalize(get(i, j)),
                        GeodesicUtils.normalize(nm.get(i, j)));
                rm.setRotationAngle(i, j, r_angle);
            }
        }
        return rm;
    }

    public RotationMap rotateTo(NormalMap nm, MultiChannelFloatImage mask) {
        if (nm.width != width || nm.height != height) {
            System.out.println("Normal map rotation: Normals must be of same size!");
            return (null);
        }

        RotationMap rm = new RotationMap();
        rm.setSize(width, height);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // Pixels outside the mask are never written into rm.
                if ((mask.get(i, j)[0] != 1) && (mask.get(i, j)[0] != 255)) {
                    continue;
                }

                float r_axis[] = GeodesicUtils.crossProduct(get(i, j), nm.get(i, j));
                rm.setRotationAxis(i, j, GeodesicUtils.normalize(r_axis));
                float r_angle = GeodesicUtils.dotProduct(GeodesicUtils.normalize(get(i, j)),
                        GeodesicUtils.normalize(nm.get(i, j)));
                rm.setRotationAngle(i, j, r_angle);
            }
        }
        return rm;
    }

    /**
     * The stored cosine is turned back into an angle with acos. Negating the axis makes the
     * rotation run in the opposite direction, which is the same as rotating by -theta about the
     * stored axis. Returns null when the sizes differ.
     */
    public NormalMap correct(RotationMap rm) {
        if (rm.width != width || rm.height != height) {
            System.err.println("The normal and rotaion maps should have same size!");
            return (null);
        }

        NormalMap res = new NormalMap();
        res.setSize(width, height);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                float[] v = get(i, j);
                float[] k = rm.getRotationAxis(i, j);
                float cos_theta = rm.getRotationAngle(i, j);
                float theta = (float) Math.acos(cos_theta);

                k[0] = -k[0];
                k[1] = -k[1];
                k[2] = -k[2];		// very important
                float[] tmp = GeodesicUtils.rotate(v, k, theta);

                res.set(i, j, tmp);
            }
        }
        return res;
    }

    /**
     * Requires this map, rm and mask to share one size, otherwise returns null. Unmasked pixels
     * keep this map's normals, and masked ones are rotated as in the unmasked correct.
     */
    public NormalMap correct(RotationMap rm, MultiChannelFloatImage mask) {
        if (rm.width != width || rm.height != height
                || rm.width != mask.width || rm.height != mask.height) {
            System.err.println("The normal, mask and rotaion maps should have same size!");
            return (null);
        }

        NormalMap res = new NormalMap();
        res.copy(this);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if ((mask.get(i, j)[0] != 1) && (mask.get(i, j)[0] != 255)) {
                    continue;
                }

                float[] v = get(i, j);
                float[] k = rm.getRotationAxis(i, j);
                float cos_theta = rm.getRotationAngle(i, j);
                float theta = (float) Math.acos(cos_theta);

                k[0] = -k[0];
                k[1] = -k[1];
                k[2] = -k[2];		// very important
                float[] tmp = GeodesicUtils.rotate(v, k, theta);

                res.set(i, j, tmp);
            }
        }
        return res;
    }

    /**
     * Here rm covers only the masked region. The mask's bounding box is found first. A masked
     * pixel (i, j) then reads rm at (lc_x + i - box left, lc_y + j - box top). Example: a box
     * starting at (10,20) with lc (0,0) sends pixel (12,25) to rm(2,5). Unmasked pixels are copied
     * unchanged.
     */
    public NormalMap correct(RotationMap rm, MultiChannelFloatImage mask, int lc_x, int lc_y) {
        if (width != mask.width || this.height != mask.height) {
            System.err.println("Normal map and mask must be of same size!");
            return (null);
        }

        NormalMap res = new NormalMap();
        res.setSize(width, height);

        // Starting from the integer extremes lets the first masked pixel set both corners.
        int mask_lc_x = Integer.MAX_VALUE;
        int mask_lc_y = Integer.MAX_VALUE;
        int mask_rc_x = Integer.MIN_VALUE;
        int mask_rc_y = Integer.MIN_VALUE;						// detect the facemask

        for (int i = 0; i < mask.width; i++) {
            for (int j = 0; j < mask.height; j++) {
                if ((mask.get(i, j)[0] != 1) && (mask.get(i, j)[0] != 255)) {
                    res.set(i, j, get(i, j));
                } else {
                    if (i < mask_lc_x) {
                        mask_lc_x = i;
                    } else if (i > mask_rc_x) {
                        mask_rc_x = i;
                    }

                    if (j < mask_lc_y) {
                        mask_lc_y = j;
                    } else if (j > mask_rc_y) {
                        mask_rc_y = j;
                    }
                }
            }
        }

        // rrr collects the cropped rotations that were actually used and is written to a fixed
        // file once the loop ends.
        RotationMap rrr = new RotationMap(mask_rc_x - mask_lc_x + 1, mask_rc_y - mask_lc_y + 1);
        // if the mask is smaller than the rotation map, then crop the rotation map
        if ((lc_x + (mask_rc_x - mask_lc_x) < rm.width)			// check if there are consistant sizes betwen mask and rm
                && (lc_y + (mask_rc_y - mask_lc_y) < rm.height)) {
            for (int i = mask_lc_x; i <= mask_rc_x; i++) {
                for (int j = mask_lc_y; j <= mask_rc_y; j++) {
                    if ((mask.get(i, j)[0] != 1) && (mask.get(i, j)[0] != 255)) {
                        continue;
                    }

                    float[] v = get(i, j);
                    float[] k = rm.getRotationAxis(lc_x + i - mask_lc_x, lc_y + j - mask_lc_y);
                    float cos_theta = rm.getRotationAngle(lc_x + i - mask_lc_x, lc_y + j - mask_lc_y);
                    float theta = (float) Math.acos(cos_theta);

                    rrr.set(i - mask_lc_x, j - mask_lc_y, k, cos_theta);
                    k[0] = -k[0];
                    k[1] = -k[1];
                    k[2] = -k[2];		// very important

                    float[] tmp = GeodesicUtils.rotate(v, k, theta);
                    res.set(i, j, tmp);
                }
            }
            rrr.writeImage("/home/user/Tmp/test_3/S001._0/shader/test.bmp");
        } else {
            System.err.println("No consistant sizes between mask and rotation map!!");
            return null;
        }
        return res;
    }

    // Laplacian pyramid
    public NormalMap expand(float filter[], float bpFilters[][], TangentMap bandPasses[],
            int m, int filter_dim_x, int filter_dim_y, NormalMap reference) {
        if (bpFilters.length != bandPasses.length) {
            System.err.println("The number of Bande pass images must equal the number of BP filters!");
            return null;
        }
        NormalMap res = new NormalMap();

        // deploy the logarithm
        TangentMap tgm = GeodesicUtils.log_Map(this, reference);

        // interpolate the tgm
        tgm = tgm.expand(filter, m, filter_dim_x, filter_dim_y);

        // add the detail tangents
        for (int i = 0; i < bandPasses.length; i++) {
            // Each band-pass tangent map is filtered with its own filter, passing the level index
            // i as the last argument, and then added.
            tgm.add(bandPasses[i].convolove(bpFilters[i], m, filter_dim_x, filter_dim_y, i));
        }

        res = GeodesicUtils.exp_Map(tgm, reference);

        return (res);
    }

    /**
     * Prints the first 5×5 pixels with each vector's length, so the map must be at least 5×5.
     */
    public void print() {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                float[] p = get(i, j);
                System.out.println("[ " + p[0] + " , " + p[1] + " , " + p[2] + "]:  " + Math.sqrt(Math.pow(p[0], 2) + Math.pow(p[1], 2) + Math.pow(p[2], 2)));
            }
        }
    }

    public void writeImage(String fileName) {
        BufferedImage im = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
        float[][] pix = new float[channels[0].getWidth()][channels[0].getHeight()];
        for (int i = 0; i < channels[0].getWidth(); i++) {
            for (int j = 0; j < channels[0].getHeight(); j++) {
                float x = channels[0].get(i, j);
                float y = channels[1].get(i, j);
                float z = channels[2].get(i, j);
                // Same mapping as getBufImage. A component outside [-1,1] gives a value outside
                // 0..255, Color then throws, and that pixel is printed and left at the image's
                // initial value.
                x = (255.0f * (x + 1.0f)) / 2.0f;
                y = (255.0f * (y + 1.0f)) / 2.0f;
                z = (255.0f * (z + 1.0f)) / 2.0f;
                try {
                    Color c = new Color((int) x, (int) y, (int) z);
                    im.setRGB(i, j, c.getRGB());
                } catch (Exception e) {
                    System.out.println(x + "," + y + "," + z);
                }
            }
        }
        try {
            ImageIO.write(im, "bmp", new File(fileName));
        } catch (IOException ex) {
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the mean absolute angle in radians between corresponding normals, averaged over this
     * map's pixel count. Example: (0,0,1) against (1,0,0) gives π/2. The dot product uses the raw
     * vectors, so both maps should hold unit normals, and nm must be at least as large as this
     * map.
     */
    public float angularError(NormalMap nm) {
        float res = 0;

        for (int i = 0; i < channels[0].getWidth(); i++) {
            for (int j = 0; j < channels[0].getHeight(); j++) {
                float[] v1 = this.get(i, j);
                float[] v2 = nm.get(i, j);

                Vector3d vv1 = new Vector3d(v1[0], v1[1], v1[2]);
                Vector3d vv2 = new Vector3d(v2[0], v2[1], v2[2]);

                float tmp = (float) Math.abs(Math.acos(vv1.dot(vv2)));
                // Rounding can push the dot product of unit vectors slightly past 1, which makes
                // acos return NaN. Such pixels count as zero error.
                if (Float.isNaN(tmp)) {
                    tmp = 0;
                }
                res += tmp;
            }
        }

        res /= channels[0].getWidth() * channels[0].getHeight();

        return res;
    }
}
