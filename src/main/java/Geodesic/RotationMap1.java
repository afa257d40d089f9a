/*
 * Holds each pixel's rotation as one three-channel vector equal to the unit axis times the angle,
 * so the angle is the vector's length and the axis is the vector divided by it. set accepts either
 * such a vector or an axis with an angle, and copy(RotationMap) converts from the four-channel
 * axis-plus-angle form. The static methods turn an axis and angle into a versor (w, x, y, z) and
 * back, multiply versors, and compose two rotations through them. clusterize uses that composition
 * to build one feature row per interior pixel from a 13-by-5 window, passes the rows to
 * Weka.runKmeans and returns the labels as a one-channel image.
 */
package Geodesic;

import Braratia.FloatImage;

import java.awt.image.BufferedImage;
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
public class RotationMap1 extends MultiChannelFloatImage {

    /**
     * Labels the layout as axis-angle in Cartesian form; no method here reads or changes it.
     */
    public Representation rep = Representation.AXIS_ANGLE_CART;

    /**
     * Builds three empty channels itself, leaving width and height unset.
     */
    public RotationMap1() {
        super();
        this.channels = new FloatImage[3];
        nbChannels = 3;
        for (int i = 0; i < nbChannels; i++) {
            channels[i] = new FloatImage();
        }
    }

    public RotationMap1(int w, int h) {
        super(w, h, 3);
    }

    public void copy(RotationMap1 rm) {
        super.copy(rm);
    }

    /**
     * Passes rm's four values (axis, angle) to set, which normalizes the axis and scales it by the
     * angle.
     */
    public void copy(RotationMap rm) {
        for (int i = 0; i < rm.getWidth(); i++) {
            for (int j = 0; j < rm.getHeight(); j++) {
                this.set(i, j,rm.get(i, j));                
            }
        }
    }
    
    

   

    // Sets a rotation vector
    @Override
    public void set(int x, int y, float[] v) {
        // Chooses by length: four values are an axis and an angle, three are a ready-made vector,
        // and any other length is ignored without error.
        if(v.length==4)
            set(x,y, new float[] {v[0],v[1],v[2]},v[3]);
        else if(v.length==3) {
            channels[0].set(x, y, v[0]);
            channels[1].set(x, y, v[1]);
            channels[2].set(x, y, v[2]);
        }
    }
    // Sets a rotation defined by axis and angle
    public void set(int x, int y, float axis_[], float angle) {
        // Example: axis (0, 3, 4) with angle 2 normalizes to (0, 0.6, 0.8) and is stored as (0,
        // 1.2, 1.6).
        float axis[] = GeodesicUtils.normalize(axis_);
        for(int c=0;c<nbChannels;c++)
            channels[c].set(x, y, axis[c]*angle);
    }

    

    // Returns raw rotation data in a single vector
    @Override
    public float[] get(int x, int y) {
        return new float[]{channels[0].get(x, y), channels[1].get(x, y), channels[2].get(x, y)};
    }

    // Returns rotation axis in CARTESIAN coordinates
    public float[] getRotationAxis(int x, int y) {
        // Divides the vector by its length, so (0, 1.2, 1.6) gives (0, 0.6, 0.8); a zero vector
        // gives 0/0, which is NaN.
        float angle = getRotationAngle(x, y);
        return new float[]{channels[0].get(x, y)/angle, channels[1].get(x, y)/angle, channels[2].get(x, y)/ angle};
    }

    public float getRotationAngle(int x, int y) {
        // The Euclidean length of the stored vector; (0, 1.2, 1.6) gives 2.
        return (float) Math.sqrt(Math.pow(channels[0].get(x, y),2)+Math.pow(channels[1].get(x, y),2)+Math.pow(channels[2].get(x, y),2));
    }

    public void writeImage(String fileName) {
        BufferedImage im = new BufferedImage(channels[0].getWidth(), channels[0].getHeight(),
                BufferedImage.TYPE_INT_RGB);

        // The bounds are taken over all three channels together, so every channel is stretched by
        // the same range.
        float MAX_PIX = Integer.MIN_VALUE, MIN_PIX = Integer.MAX_VALUE;
        float data_rot[][] = new float[width][height];
        for (int i = 0; i < channels[0].getWidth(); i++) {
            for (int j = 0; j < channels[0].getHeight(); j++) {
                float[] tmp = get(i, j);
                for(int c=0;c<nbChannels;c++) {
                    if (tmp[c] > MAX_PIX) {
                        MAX_PIX = tmp[c];
                    }
                    if (tmp[c] < MIN_PIX) {
                        MIN_PIX = tmp[c];
                    }
                }
            }
        }

        for (int i = 0; i < channels[0].getWidth(); i++) {
            for (int j = 0; j < channels[0].getHeight(); j++) {
                float tmp[] = get(i, j);

                // Representing axis ASC 
                float tmp2[] = new float[3];
                // Example: with a range of -2..2, a component of 0 gives 127.5 and 2 gives 255; if
                // every component is equal this is 0/0, giving NaN.
                tmp2[0] = (((tmp[0] - MIN_PIX) * 255) / (MAX_PIX-MIN_PIX));
                tmp2[1] = (((tmp[1] - MIN_PIX) * 255) / (MAX_PIX-MIN_PIX));
                tmp2[2] = (((tmp[2] - MIN_PIX) * 255) / (MAX_PIX-MIN_PIX));
                im.getRaster().setPixel(i, j, tmp2);
            }
        }

        try {
            // Uses the last three characters as the format name, so "map.png" gives "png".
            String tmp = fileName.substring(fileName.length()-3);
            // Write rotation vectors, format taken from the file extension
            ImageIO.write(im, tmp, new File(fileName));

        } catch (IOException ex) {
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /// Axis-angle to versor (quaternion) & reverse
    public static float[] axisAngle2Versor (float angle, float axis[]) {
	// Result order is (w, x, y, z) = (cos(angle/2), sin(angle/2) times the axis); angle π about
	// (0, 0, 1) gives about (0, 0, 0, 1).
	float res[] = new float[4];
	float half_angle = angle / 2;
	float sin_half_angle = (float) Math.sin (half_angle);
	res[0] = (float) Math.cos(half_angle);
	res[1] = sin_half_angle * axis[0];
	res[2] = sin_half_angle * axis[1];
	res[3] = sin_half_angle * axis[2];
        return res;
    }
    /**
     * Recovers the angle as 2·atan2(|x, y, z|, w) and the axis as (x, y, z)/sin(angle/2),
     * normalized; index 3 of the result holds cos(angle) rather than the angle. Example: (0, 0, 0,
     * 1) gives angle π and axis (0, 0, 1), returned as (0, 0, 1, -1).
     */
    public static float[] versor2AxisAngle(float[] versor){
      float res[] = new float[4];
      float scalar = versor[0];
      float vector[] = { versor[1], versor[2], versor[3] };
      float angle = 2.0f * (float)(Math.atan2 (GeodesicUtils.norm(vector), scalar));
      
      
      float axis[] = new float[3];
      if (angle != 0) {
	float tmp = (float) ( Math.sin(angle/2) );
	axis[0] = vector[0] / tmp;
	axis[1] = vector[1] / tmp;
	axis[2] = vector[2] / tmp;
      }
      else {
	// A zero angle leaves the axis undefined, so (1, 0, 0) is used instead of dividing by sin(0).
	axis[0] = 1; axis[1] = 0; axis[2] = 0;
      }
      axis = GeodesicUtils.normalize (axis);
      for(int i=0;i<res.length-1;i++)
          res[i] = axis[i];
      res[3] = (float) Math.cos (angle);
      return res;
      
    }
    
    // Product of two versors (quaternions)
    public static float[] versorProduct(float[] v1, float[] v2){
      // Hamilton product in (w, x, y, z) order; it is not commutative, so swapping v1 and v2
      // generally changes the result.
      float w1 = v1[0];
      float x1 = v1[1];
      float y1 = v1[2];
      float z1 = v1[3];
      float w2 = v2[0];
      float x2 = v2[1];
      float y2 = v2[2];
      float z2 = v2[3];
      return new float[]{(float) (w1*w2 - x1*x2 - y1*y2 - z1*z2), (float) (y1*z2 - z1*y2 + w1*x2 + x1*w2),(float) (z1*x2 - x1*z2 + w1*y2 + y1*w2), (float) (x1*y2 - y1*x2 + w1*z2 + z1*w2)};
    }
    
    // Composition of two rotations
    public static float[] rotationCompose (float[] r1, float[] r2) {
      
      // Inputs are (axis x, y, z, angle); the result uses versor2AxisAngle's layout, so index 3 is
      // the cosine of the composed angle.
      float[] v1 = axisAngle2Versor(r1[3], new float[]{r1[0],r1[1],r1[2]});
      float[] v2 = axisAngle2Versor(r2[3], new float[]{r2[0],r2[1],r2[2]});
      float[] prod = versorProduct(v1,v2);
      return versor2AxisAngle(prod);
      
    }

     public MultiChannelFloatImage clusterize(int centres) {
         
         // Parameterize the neighbourhood of pixels taken into account
         int half_w = 6;
         int half_h = 2;
         int w = 2*half_w+1; // Size of the neighbourhood (width)
         int h = 2*half_h+1; // Size of the neighbourhood (height)
         
         int new_width = width - 2*half_w;
         int new_height = height - 2*half_h;
         
         // For each pixel: its rotation vector followed by the rotation differences to its neighbourhood
         float[][] data = new float[new_width*new_height][w*h+2];
         for(int x=0;x<new_width;x++) {
             for(int y=0;y<new_height;y++) {        
                 float c_angle = getRotationAngle(x+half_w, y+half_h);
                 float[] c_axis = getRotationAxis(x+half_w, y+half_h);
                         
                 // The inverse of the centre rotation, composed with each neighbour's.
                 float[] centre = new float[] {c_axis[0], c_axis[1], c_axis[2], -c_angle};
                 int index = x+y*new_width;

                 // Multiplying the recovered axis by the angle rebuilds the stored vector.
                 data[index][0] = c_axis[0]*c_angle;
                 data[index][1] = c_axis[1]*c_angle;
                 data[index][2] = c_axis[2]*c_angle;
                 
                 for(int i=-half_w;i<=half_w;i++) {
                     for(int j=-half_h;j<=half_h;j++) {
                         if(i==0 && j==0)
                             continue; 
                         // Neighbours are read at the centre minus (i, j); the dropped border
                         // keeps every read inside the image.
                         float n_angle = getRotationAngle(x+half_w-i, y+half_h-j);
                         float[] n_axis = getRotationAxis(x+half_w-i, y+half_h-j);
                         float[] neighb = new float[] {n_axis[0], n_axis[1], n_axis[2], n_angle};
                         // Index 3 of the composition is the cosine of the angle between centre
                         // and neighbour, so identical rotations give 1.
                         float dist = rotationCompose(centre, neighb)[3];
                         int index2 = i+half_w+(j+half_h)*w;
                         data[index][index2+2] = dist;
                     }
                 }
             }
         }
         
         // Returns one label per data row, in the same x + y*new_width order.
         int res[]=Weka.runKmeans(data, centres);
         
         // Prints the index and label of every row whose label is not 0.
         for(int i=0;i<res.length;i++)
             if(res[i]!=0)
                 System.out.println(i+" , "+res[i]);
         
         MultiChannelFloatImage out = new MultiChannelFloatImage(new_width, new_height, 1);
         
         
         // index alone sets the position: x = index % new_width and y = index / new_width,
         // matching data's layout, while the loops only count; with new_width 88, index 90 lands
         // at (2, 1).
         int index = 0;
         for(int i=0;i<new_width;i++)
             for(int j=0;j<new_height;j++) {
                 float v[] = new float[] {res[index]};
                 int x = index%new_width;
                 int y = index/new_width;
                 
                 out.set(x, y, v);
                 index++;
             }
         
         
         
         return out;
     }
}
