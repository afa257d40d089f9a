package Braratia;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Methods for warping 2D images using a cubic b-spline grid
 * Your image coordinates are mapped to the rectangular b-spline
 * grid coordinates.  Calculate the grid location based on the
 * spacing of the grid.  The values at that grid location,
 * plus the values of the surrounding grid locations, are
 * weighted together using a 2D cubic b-spline basis function.
 * That weighted average is the location in the input image
 * which is supposed to be displayed at the output image location
 * you started with.
 */

public class GridWarp2D
{
   // You store the values of your b-spline grid in a 2D array
   // These form the "control points" of your warping grid
   int gridWidth, gridHeight;
   /**
    * width and height are the output image size. Spacing is size over grid count, e.g. 256 pixels
    * over 8 cells gives 32.
    */
   int width, height;
   double[][] xgrid;
   double[][] ygrid;
   // The 2D b-spline is seperable into two 1D b-splines
   // so store the spacing of the two
   double xspacing, yspacing;
   // An affine displacement is added to the output image coordinates.
   // This means that the x and y coordinates of the output
   // image are scale and offset in a specified linear manner.
   // For the identity, use an x affine displacement
   // (1, 0, 0) and a y affine displacement (0, 1, 0)
   Vector3 affine_x;
   Vector3 affine_y;

   public GridWarp2D(int gridWidth, int gridHeight, int width, int height)
   {
      // Setup the grid
      this.gridWidth = gridWidth;
      this.gridHeight = gridHeight;
      this.width = width;
      this.height = height;
      // The grid is padded with three extra control points
      xgrid = new double[gridWidth+3][gridHeight+3];
      ygrid = new double[gridWidth+3][gridHeight+3];
      xspacing = (double)width/gridWidth;
      yspacing = (double)height/gridHeight;
      affine_x = new Vector3(1,0,0);
      affine_y = new Vector3(0,1,0);
   }

   // Latch onto the grid and modify it
   // A 4x4 square of evenly spaced b-splines
   // overlap at each point in the image.
   // To keep the number of influencing basis functions the same
   // everywhere, the grid is padded with three extra points, so
   // each image location is influenced by the same number of points.
   // Values outside the padded grid are ignored.
   public void setGridValue(int x, int y, double xval, double yval)
   {
      // Valid indices run to gridWidth + 2 and gridHeight + 2. Anything outside is ignored
      // silently.
      if(x >= 0 && x < gridWidth+3 && y >= 0 && y < gridHeight+3)
      {
         xgrid[x][y] = xval;
         ygrid[x][y] = yval;
      }
   }

   public void setAffine(Vector3 ax, Vector3 ay)
   {
      affine_x.set(ax.x, ax.y, ax.z);
      affine_y.set(ay.x, ay.y, ay.z);
   }

   // get the coordinates you should warp your image with
   public Point2D.Double get(double x, double y)
   {
      // The int cast truncates toward zero, so coordinates in (-spacing, 0) also land in interval
      // 0.
      int xinterval = (int)(x/xspacing);
      int yinterval = (int)(y/yspacing);
      // These will hold the summed value
      double xres = 0.0;
      double yres = 0.0;
      // Only use the grid inside its bounds
      if(xinterval >= 0 && xinterval < xgrid.length-3
		&& yinterval >= 0 && yinterval < xgrid[0].length-3)
      {
         // The call to spline computes the weight
         // That is, the influence of this basis function
         // on the image location (x,y)
         for(int i = 0; i < 4; i++)
            for(int j = 0; j < 4; j++)
            {
               // X runs over [3,4) for i = 0 down to [0,1) for i = 3, so each control point takes
               // one spline piece. On a grid line the weights are 1/6, 4/6, 1/6, 0, which sum to
               // 1. Outside the intervals only the affine part applies.
               double X = (x/xspacing)-xinterval+3.0-i;
               double Y = (y/yspacing)-yinterval+3.0-j;
               double s = spline(X)*spline(Y);
               // Grid values are offsets added to the affine map.
               xres += xgrid[xinterval+i][yinterval+j]*s;
               yres += ygrid[xinterval+i][yinterval+j]*s;
            }
      }
      // Add on the affine displacement to the grid
      // Default is the identity function
      xres += affine_x.x*x + affine_x.y*y + affine_x.z;
      yres += affine_y.x*x + affine_y.y*y + affine_y.z;
      return new Point2D.Double(xres, yres);
   }

   // Cubic b-Spline basis function
   public double spline(double x)
   {
      // Nonzero only on [0,4) with a peak of 2/3 at x = 2. Shifted copies sum to 1, so a constant
      // grid gives a constant offset.
      if(x < 0.0 || x >= 4.0)
         return 0.0;
      double x2 = x*x;
      double x3 = x2*x;
      if(x < 1.0)
         return x3/6.0;
      else if(x < 2.0)
         return (-3.0*x3 + 12.0*(x2-x) + 4.0)/6.0;
      else if(x < 3.0)
         return (3.0*x3 - 24.0*x2 + 60.0*x - 44.0)/6.0;
      else if(x < 4.0)
      {
         double y = 4.0-x;
         return (y*y*y)/6.0;
      }
      return 0.0;
   }

   // Samples the image at a fractional coordinate.
   // Coordinates outside the image are clamped to the edge.
   public static Color sample(BufferedImage img, float x, float y)
   {
      int i = (int)Math.floor(x);
      int j = (int)Math.floor(y);
      float s = x-i;
      float t = y-j;
      if(i < 0)
      {
         i = 0;
         s = 0;
      }
      if(j < 0)
      {
         j = 0;
         t = 0;
      }
      if(i >= img.getWidth())
      {
	i = img.getWidth()-1;
	s = 0;
      }
      if(j >= img.getHeight())
      {
	j = img.getHeight()-1;
	t = 0;
      }

      // Get the color of the four
      // pixels surrounding this coordinate
      // and blend them with bi-linear interpolation.
      // On the last row or column the pixel is used directly.
      if(i == img.getWidth()-1 || j == img.getHeight()-1)
         return new Color(img.getRGB(i, j));
      // Color(int) ignores alpha, so every output pixel is opaque.
      Color c1 = new Color(img.getRGB(i, j));
      Color c2 = new Color(img.getRGB(i+1, j));
      Color c3 = new Color(img.getRGB(i, j+1));
      Color c4 = new Color(img.getRGB(i+1, j+1));
      int red = (int)(c1.getRed()  *(1-s)*(1-t)+
                      c2.getRed()  *(s)*(1-t)+
                      c3.getRed()  *(1-s)*(t)+
                      c4.getRed()  *(s)*(t));
      int green = (int)(c1.getGreen()*(1-s)*(1-t)+
                      c2.getGreen()*(s)*(1-t)+
                      c3.getGreen()*(1-s)*(t)+
                      c4.getGreen()*(s)*(t));
      int blue = (int)(c1.getBlue() *(1-s)*(1-t)+
                      c2.getBlue() *(s)*(1-t)+
                      c3.getBlue() *(1-s)*(t)+
                      c4.getBlue() *(s)*(t));
      // Clamp it to 0..255
      red = (red > 255 ? 255 : (red < 0 ? 0 : red));
      green = (green > 255 ? 255 : (green < 0 ? 0 : green));
      blue = (blue > 255 ? 255 : (blue < 0 ? 0 : blue));
      return new Color(red, green, blue);
   }

   // Warp an image
   public BufferedImage warpImage(BufferedImage img)
   {
      // Backward mapping: each output pixel looks up its source position, so the output has no
      // holes.
      BufferedImage outImg = new BufferedImage(width, height,
            img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : img.getType());
      // loop through all output pixels
      for(int y = 0; y < height; y++)
         for(int x = 0; x < width; x++)
         {
            Point2D.Double p = get(x, y);
            outImg.setRGB(x, y, sample(img, (float)p.x, (float)p.y).getRGB());
         }
      return outImg;
   }

   // Some test code to display system...
   public static void main(String [] args)
   {
      try
      {
         BufferedImage img = ImageIO.read(new File("average.jpg"));
         GridWarp2D warp = new GridWarp2D(8,8,img.getWidth(),img.getHeight());
	 // Moves only the corner padding point, so the effect shows near the top-left, where that
	 // point has weight.
	 warp.setGridValue(0,0,2000,2000);
         warp.setAffine(new Vector3(1,0,0), new Vector3(0,1,0));
         img = warp.warpImage(img);
         ImageIO.write(img, "JPEG", new File("test.jpg"));
      }
      catch (IOException e)
      {
         System.out.println(e);
      }
   }
}
