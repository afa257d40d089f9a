/*
 * Measures how the edges inside a rectangle are spread and uses that to rotate the whole image. It
 * then writes a greyscale copy with the moved rectangle outlined to rotated<count>.jpg in the
 * working directory. All the work runs in the constructor: smoothing and gradients on the cropped
 * luminance give an edge map. Its weighted spread gives a 2x2 matrix, and the matrix that jacobi
 * fills in bmV turns both the image and the rectangle.
 */
package Braratia.haar;

import Braratia.BigMat;
import Braratia.FloatImage;
import Braratia.ImageToJpeg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class EyeFinder 
{

    public EyeFinder(Image img, Rectangle rect, int count)
    {
        FloatImage Y = new FloatImage(), U = new FloatImage(), V = new FloatImage();
        float deriv[] = new float[]{-1,1};
        // The weights 1/16, 4/16, 6/16, 4/16 and 1/16 sum to 1, so smoothing keeps overall
        // brightness.
        float smooth[] = new float[]{0.0625f,0.25f,0.375f,0.25f,0.0625f};

        // Convert to YUV
        FloatImage.convertImageYUV(img,Y,U,V,null);

        // Crop out the region of interest
        FloatImage Ysub = Y.getSubImage(rect.x,rect.y,rect.width,rect.height);
        // Only Y is used after conversion; U and V become crop-sized images that take the x and y
        // gradients.
        U = new FloatImage(Ysub.getWidth(),Ysub.getHeight());
        V = new FloatImage(Ysub.getWidth(),Ysub.getHeight());

          // Smooth
        Ysub.convolve(smooth,2,1);
        Ysub.convolve(smooth,2,2);

        // Take gradient
        Ysub.convolve_x(U,deriv,0,4);
        Ysub.convolve_y(V,deriv,0,4);

        // Get edge magnitude
        FloatImage edges = new FloatImage();
        edges.edgeMagnitude(U,V);

        BigMat bm = new BigMat(2,2);
        double mean[] = new double[2];
        double sum = 0.0d;

        // Mean
        for(int y=0;y<edges.getHeight();y++)
        {
              for(int x=0;x<edges.getWidth();x++)
            {
                  mean[0] += x*edges.get_nocheck(x,y);
                  mean[1] += y*edges.get_nocheck(x,y);
                  sum += edges.get_nocheck(x,y);
              }
          }

          // If the edge map sums to zero, these divisions give NaN, which then runs through
          // everything below.
          mean[0] /= sum;
          mean[1] /= sum;
        
        // Covariance
          for(int y=0;y<edges.getHeight();y++)
        {
              for(int x=0;x<edges.getWidth();x++)
            {
                  double I = edges.get_nocheck(x,y)*(x-mean[0]);
                  double J = edges.get_nocheck(x,y)*(y-mean[1]);

                  bm.put(0,0,bm.get(0,0) + I*I);
                  bm.put(0,1,bm.get(0,1) + I*J);
                  bm.put(1,0,bm.get(1,0) + J*I);
                  bm.put(1,1,bm.get(1,1) + J*J);
              }
          }

          for(int y=0;y<2;y++)
            for(int x=0;x<2;x++)
                bm.put(x,y,bm.get(x,y)/sum);
        
          BigMat bmV = new BigMat(2,2);
          double bmw[] = new double[2];
          int nrot[] = new int[]{0};
          bm.jacobi(bmw,bmV,nrot);

        // Rotate the image about the center 
        double rotCent[] = new double[]{Y.getWidth()/2,Y.getHeight()/2};
        FloatImage Yrot = rotate(Y,rotCent,bmV.transposeCopy());

		// The rectangle centre is moved by bmV itself, e.g. a 40 by 20 rectangle at (100,50) in a
		// 200 by 100 image is offset (20,10) from the centre before the multiply.
		double pix[] = new double[]{(rect.x + rect.width/2)-rotCent[0],(rect.y + rect.height/2)-rotCent[1]};
		double[] rotPix = bmV.multiply(pix);

		Rectangle rotRect = new Rectangle((int)(rotPix[0]+rotCent[0]-rect.width/2),(int)(rotPix[1]+rotCent[1]-rect.height/2),rect.width,rect.height);

        // Output the rotated image with the rotated rectangle
		BufferedImage bimg = FloatImage.reconvertImage(Yrot,Yrot,Yrot);
		Graphics g = bimg.getGraphics();
		g.setColor(Color.red);
		g.drawRect(rotRect.x,rotRect.y,rotRect.width,rotRect.height);

		ImageObserver ob = null;
		try
		{
			DataOutputStream dis = new DataOutputStream(new FileOutputStream("rotated"+count+".jpg"));
			ImageToJpeg.writeJpeg(bimg,dis,ob);
			dis.flush();
			dis.close();
		}
		catch(Exception e)
		{
			System.out.println("Error: "+e);
		}
    }

    // Rotate the image about the given centre
    FloatImage rotate(FloatImage fimg, double mean[], BigMat rot)
    {
        FloatImage rotImg = new FloatImage(fimg.getWidth(),fimg.getHeight());
		for(int y=0;y<rotImg.getHeight();y++)
		{
			for(int x=0;x<rotImg.getWidth();x++)
			{
				double pix[] = new double[]{x-mean[0],y-mean[1]};
				double[] rotPix = rot.multiply(pix);
				rotImg.set_nocheck(x,y,
                                   fimg.sample((float)(rotPix[0]+mean[0]),(float)(rotPix[1]+mean[1]))
                                   );
			}
		}

        return rotImg;
    }

    /**
     * Sums each row, so proj[y] is the total of row y.
     */
    float[] integralProjX(FloatImage fimg)
    {
        float proj[] = new float[fimg.getHeight()];
		for(int y=0;y<fimg.getHeight();y++)
		{
			for(int x=0;x<fimg.getWidth();x++)
			{
				proj[y] += fimg.get_nocheck(x,y);
			}
		}

        return proj;
    }
}
