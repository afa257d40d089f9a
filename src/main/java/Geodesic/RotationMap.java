/*
 * Holds a per-pixel rotation as four float channels: the axis in channels 0 to 2 and the angle in
 * channel 3. The read methods load it from one RGBA image or from an axis image plus an angle
 * image, rescaling 0..255 samples to -1..1 and normalizing the axis. writeImage saves a gray angle
 * image and an RGB axis image as BMP, while writeImageBis saves one RGB image with each axis
 * colour scaled by its angle. copy(RotationMap1) converts from the three-channel form that stores
 * axis times angle.
 */
package Geodesic;

import Braratia.FloatImage;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Normalized rotation vectors section (angle is between 0 and PI) Orientation
 * of the rotation axis in cartesian compared to spherical coordinates Lines are
 * y values (height) Columns are x values (width)
 */
public class RotationMap extends MultiChannelFloatImage {

    /**
     * Labels the channel layout as axis-angle in Cartesian form; no method here reads or changes
     * it.
     */
    public Representation rep = Representation.AXIS_ANGLE_CART;

    /**
     * Builds four empty channels itself rather than through the sized parent constructor, so width
     * and height stay unset until a read replaces the channels.
     */
    public RotationMap() {
        super();
        this.channels = new FloatImage[4];
        nbChannels = 4;
        for (int i = 0; i < nbChannels; i++) {
            channels[i] = new FloatImage();
        }
    }

    public RotationMap(int w, int h) {
        super(w, h, 4);
    }

    public void copy(RotationMap rm) {
        super.copy(rm);
    }

    /**
     * Splits each vector of rm into its length (the angle) and the vector divided by that length
     * (the axis); a zero vector gives angle 0 and NaN axis components. The loops run over rm's
     * size, so this map must be at least as large.
     */
    public void copy(RotationMap1 rm) {
        for (int i = 0; i < rm.getWidth(); i++) {
            for (int j = 0; j < rm.getHeight(); j++) {
                this.setRotationAxis(i, j, rm.getRotationAxis(i, j));
                this.setRotationAngle(i, j, rm.getRotationAngle(i, j));
            }
        }
    }

    // Read a rotation image (single file where data is represented as RGBA)
    public void read(String file) {
        try {
            // Width and height come from this image, and all four channels are replaced below, so
            // any earlier content and size are discarded.
            BufferedImage bimg = ImageIO.read(new File(file));
            width = bimg.getWidth();
            height = bimg.getHeight();

            Raster ras = (Raster) bimg.getData();

            float data_r[] = new float[width * height];
            float data_g[] = new float[width * height];
            float data_b[] = new float[width * height];
            float data_a[] = new float[width * height];

            for (int x = 0; x < bimg.getWidth(); x++) {
                for (int y = 0; y < bimg.getHeight(); y++) {
                    // With a null array, getPixel allocates one with a slot per band, so argb[3]
                    // exists only when the image has at least four bands.
                    double argb[] = null;
                    argb = ras.getPixel(x, y, argb); // arbg is RGBA, rotation vectors are in [-1,1]
                    float r = (float) argb[0];
                    float g = (float) argb[1];
                    float b = (float) argb[2];
                    float a = (float) argb[3];

                    // Rescale from [0,255] to [-1,1]
                    r = (2 * r / 255) - 1;
                    g = (2 * g / 255) - 1;
                    b = (2 * b / 255) - 1;
                    // Example: 0 becomes -1, 255 becomes 1, and 128 becomes about 0.004.
                    a = (2 * a / 255) - 1;

                    // Normalize Rotation vectors
                    float normRGB[] = GeodesicUtils.normalize(new float[]{r, g, b});

                    // Samples are stored row by row at x + width*y; in a 10-wide image, pixel
                    // (3,2) lands at index 23.
                    data_r[x + width * y] = normRGB[0];
                    data_g[x + width * y] = normRGB[1];
                    data_b[x + width * y] = normRGB[2];
                    // The angle is kept in -1..1 and not normalized, unlike the three axis
                    // samples.
                    data_a[x + width * y] = a;
                }
            }

            channels[0] = new FloatImage(width, height, data_r);
            channels[1] = new FloatImage(width, height, data_g);
            channels[2] = new FloatImage(width, height, data_b);
            channels[3] = new FloatImage(width, height, data_a);
            
        } catch (IOException ex) {
            // A read failure is only logged, so the caller gets no signal, and the channels keep
            // their old content if the failure came before they were replaced.
            Logger.getLogger(NormalMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    // Read a rotation image (rotation vectors section in RGB, angle representation in A)
     public void read(String axe_file, String angle_file) {
        // Width and height come from the axis image only; the angle image is sampled at the same
        // coordinates, so it must be at least as large.
        try {
            BufferedImage bimg = ImageIO.read(new File(axe_file));
            BufferedImage bimg1 = ImageIO.read(new File(angle_file));
            width = bimg.getWidth();
            height = bimg.getHeight();

            Raster ras = (Raster) bimg.getData();
            Raster ras1 = (Raster) bimg1.getData();

            float data_r[] = new float[width * height];
            float data_g[] = new float[width * height];
            float data_b[] = new float[width * height];
            float data_a[] = new float[width * height];

            for (int x = 0; x < bimg.getWidth(); x++) {
                for (int y = 0; y < bimg.getHeight(); y++) {
                    double rgb[] = null;
                    rgb = ras.getPixel(x, y, rgb); // rgb holds the rotation axis
                    double al[] = null;
                    al = ras1.getPixel(x, y, al);
                    
                    float r = (float) rgb[0];
                    float g = (float) rgb[1];
                    float b = (float) rgb[2];
                    // Only the first band of the angle image is used, so a gray image is enough.
                    float a = (float) al[0];

                    // Rescale from [0,255] to [-1,1]
                    r = (2 * r / 255) - 1;
                    g = (2 * g / 255) - 1;
                    b = (2 * b / 255) - 1;
                    a = (2 * a / 255) - 1;

                    // Normalize Rotation axis
                    float normRGB[] = GeodesicUtils.normalize(new float[]{r, g, b});

                    data_r[x + width * y] = normRGB[0];
                    data_g[x + width * y] = normRGB[1];
                    data_b[x + width * y] = normRGB[2];
                    data_a[x + width * y] = a;
                }
            }

            channels[0] = new FloatImage(width, height, data_r);
            channels[1] = new FloatImage(width, height, data_g);
            channels[2] = new FloatImage(width, height, data_b);
            channels[3] = new FloatImage(width, height, data_a);
            
        } catch (IOException ex) {
            Logger.getLogger(NormalMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    // Sets a rotation defined by axis and angle (not stored in RGBA)
    @Override
    public void set(int x, int y, float[] v) {
        // v must hold at least four values: three axis components and then the angle.
        channels[0].set(x, y, v[0]);
        channels[1].set(x, y, v[1]);
        channels[2].set(x, y, v[2]);
        channels[3].set(x, y, v[3]);
    }

    /**
     * Stores the axis exactly as given; only the read methods normalize it.
     */
    public void set(int x, int y, float axis[], float angle) {
        setRotationAxis(x, y, axis);
        setRotationAngle(x, y, angle);
    }

    public void setRotationAxis(int x, int y, float v[]) {
        channels[0].set(x, y, v[0]);
        channels[1].set(x, y, v[1]);
        channels[2].set(x, y, v[2]);
    }

    public void setRotationAngle(int x, int y, float angle) {
        channels[3].set(x, y, angle);
    }

    // Return raw rotation data 
    @Override
    public float[] get(int x, int y) {
        // Returns a new four-element array, so changing it does not change the map.
        return new float[]{channels[0].get(x, y), channels[1].get(x, y), channels[2].get(x, y), channels[3].get(x, y)};
    }

    // Returns rotation axis in CARTESIAN coordinates
    public float[] getRotationAxis(int x, int y) {
        return new float[]{channels[0].get(x, y), channels[1].get(x, y), channels[2].get(x, y)};
    }

    public float getRotationAngle(int x, int y) {
        return channels[3].get(x, y);
    }

    /**
     * Uses two passes: the first writes the axis colours and finds the smallest and largest angle,
     * and the second stretches each angle between those bounds.
     */
    public void writeImage(String fileName) {
        BufferedImage im, imRGB;
        im = new BufferedImage(channels[0].getWidth(), channels[0].getHeight(),
                BufferedImage.TYPE_BYTE_GRAY);
        imRGB = new BufferedImage(channels[0].getWidth(), channels[0].getHeight(),
                BufferedImage.TYPE_INT_RGB);

        // The starting values lie beyond any angle read from an image, so the first pixel sets
        // both bounds.
        float MAX_PIX = Integer.MIN_VALUE, MIN_PIX = Integer.MAX_VALUE;
        // Indexed by the width and height fields while the loops use channel 0's size, so the two
        // must agree.
        float data_rot[][] = new float[width][height];
        for (int i = 0; i < channels[0].getWidth(); i++) {
            for (int j = 0; j < channels[0].getHeight(); j++) {
                float rot = getRotationAngle(i, j);
                float[] axis = getRotationAxis(i, j);

                data_rot[i][j] = rot;

                if (rot < MIN_PIX) {
                    MIN_PIX = rot;
                }
                if (rot > MAX_PIX) {
                    MAX_PIX = rot;
                }

                // Representing axis ASC 
                float tmp2[] = new float[3];
                // Maps an axis component from -1..1 onto 0..255: -1 gives 0, 0 gives 127.5 and 1
                // gives 255.
                tmp2[0] = (255 * (axis[0] + 1)) / (2);
                tmp2[1] = (255 * (axis[1] + 1)) / (2);
                tmp2[2] = (255 * (axis[2] + 1)) / (2);
                imRGB.getRaster().setPixel(i, j, tmp2);
            }
        }

        // Prints the angle range to standard output as "min,max".
        System.out.println(MIN_PIX + "," + MAX_PIX);

        for (int i = 0; i < channels[0].getWidth(); i++) {
            for (int j = 0; j < channels[0].getHeight(); j++) {
                int tmp1[] = new int[1];
                // Stretches the angle range onto 0..255, the full 8-bit
                // gray range. With a range of 0..2, angle 1 gives 127. If all angles are equal
                // this is 0/0, and the NaN casts to 0.
                tmp1[0] = (int) (((data_rot[i][j] - MIN_PIX) * 255) / (MAX_PIX - MIN_PIX));
                im.getRaster().setPixel(i, j, tmp1);
            }
        }

        try {
            String tmp = fileName;
            // Write rotation (angles)
            fileName = tmp.substring(0, tmp.length() - 4) + "_rot.bmp";
            ImageIO.write(im, "bmp", new File(fileName));
            // Write rotation axis (RGB)
            fileName = tmp.substring(0, tmp.length() - 4) + "_axis.bmp";
            ImageIO.write(imRGB, "bmp", new File(fileName));

        } catch (IOException ex) {
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes a single RGB image in which each axis colour is multiplied by its angle, so angle 0
     * gives black and angle 1 gives the same colour as writeImage's axis image.
     */
    public void writeImageBis(String fileName) {
        BufferedImage imRGB;
        imRGB = new BufferedImage(channels[0].getWidth(), channels[0].getHeight(),
                BufferedImage.TYPE_INT_RGB);


        for (int i = 0; i < channels[0].getWidth(); i++) {
            for (int j = 0; j < channels[0].getHeight(); j++) {
                float rot = getRotationAngle(i, j);
                float[] axis = getRotationAxis(i, j);


                // Representing axis ASC 
                float tmp2[] = new float[3];
                // Example: axis (1, 0, -1) with angle 0.5 gives (127.5, 63.75, 0); angles above 1
                // or below 0 push values outside 0..255.
                tmp2[0] = ((rot*(axis[0] + 1)*255) / (2));
                tmp2[1] = ((rot*(axis[1] + 1)*255) / (2));
                tmp2[2] = ((rot*(axis[2] + 1)*255) / (2));
                imRGB.getRaster().setPixel(i, j, tmp2);
            }
        }

        try {
            // Write rotation axis (RGB)
            ImageIO.write(imRGB, "bmp", new File(fileName));
        } catch (IOException ex) {
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

 

 

    
  
    
}
