/*
 * Keeps a two-component vector per pixel in two float channels and works on it as a unit.
 * convolove smooths both components with one filter, reflecting indices at the borders, and expand
 * doubles the map by placing samples on even positions and then calling convolove with adjacent
 * taps. getAPDI reduces each vector to |atan2(c0, c1)·√(c0²+c1²)| in a one-channel image, while
 * writeImage shows each vector's distance from (translate, translate) as normalized gray.
 */
package Geodesic;

import Braratia.FloatImage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class TangentMap extends MultiChannelFloatImage {
    
    public TangentMap(int w, int h){
        super(w,h,2);
    }

    public TangentMap(){
        this.nbChannels =2;
        this.channels = new FloatImage[nbChannels];
        for (int i =0; i<(this.nbChannels); i++)
            this.channels[i] = new FloatImage();

    }

    /**
     * img's first two FloatImage objects are reused by reference, not copied, so changes made
     * through either map show in the other.
     */
    public TangentMap(MultiChannelFloatImage img){
        this.nbChannels =2;
        this.channels = new FloatImage[nbChannels];
        for (int i =0; i<(this.nbChannels); i++)
            this.channels[i] = img.channels[i];
    }



    @Override
    public void set(int x, int y, float [] v){
        this.channels[0].set(x, y, v[0]);
        this.channels[1].set(x, y, v[1]);
    }

    @Override
    public float [] get(int x, int y){
        float [] gradientVector = new float[2];
        gradientVector[0] = this.channels[0].get(x, y);
        gradientVector[1] = this.channels[1].get(x, y);
        return gradientVector;
    }
    /**
     * Each value is wrapped in a one-element array to fit the one-channel result; for (1, 1) it is
     * π/4·√2 ≈ 1.111.
     */
    public MultiChannelFloatImage getAPDI(){


        MultiChannelFloatImage res = new MultiChannelFloatImage(this.channels[0].getWidth(), this.channels[0].getHeight(),1);

        for (int i =0; i<this.channels[0].getWidth(); i++){

            for (int j=0; j<this.channels[0].getHeight(); j++){
                double tmp = java.lang.Math.atan2(this.channels[0].get(i, j), this.channels[1].get(i, j)) *
                (java.lang.Math.sqrt(java.lang.Math.pow(this.channels[0].get(i, j), 2) + java.lang.Math.pow(this.channels[1].get(i, j), 2)));
                res.set(i, j,new float[]{(float)java.lang.Math.abs(tmp)});
            }
        }
        return res;
    }

    // convolve the tangent map with the filter, mirroring at the image borders
    public TangentMap convolove(float[] filter, int m, int filter_dim_x, int filter_dim_y, int scale)
    {
    	// Output pixel (x, y) is the row-major weighted sum of filter[filter_dim_x*j+i] times the
    	// map at (x-m*scale+i*scale, y-m*scale+j*scale), done for both components; m=1, three taps
    	// and scale 4 read columns x-4, x and x+4.
    	TangentMap res = new TangentMap();
    	float sum[] = new float[2];
    	res.setSize(width,height);
    	int x=0;
    	int y=0;
    	int z=0;
    	int w = 0;
    	float [] u;
    	float f=0;
        // for two times the real size
        int two_width = 2*width;
        int two_height = 2*height;
    	for(y=0; y<height; y++)
        for(x=0; x<width; x++)
    	{
    		sum[0] = 0;
    		sum[1] = 0;
    		for(int j=0, l= y-m*scale; j<filter_dim_y; j++, l+=scale)
    		{
                z=java.lang.Math.abs(l) % two_height;
				// if image is twice repeating. twice means width*2 or height*2;
				if(z>=height){
                    z=two_height-z-1;
                }
                for(int i=0,k=x-m*scale;i<filter_dim_x;i++, k+=scale){
                    // Reflects the column into 0..width-1: with width 5, k=-3 gives 3 and k=7
                    // gives 10-7-1=2, so taps reaching past either border reuse pixels from inside
                    // the map.
                    w=java.lang.Math.abs(k) % two_width;
					// if image is twice repeating. twice means width*2 or height*2;
                    if(w >= width) {
                        w=two_width-w-1;
                    }
                    u = this.get(w, z);
                    f = filter[filter_dim_x*j+i];
                    sum[0] += f * u[0];
                    sum[1] += f * u[1];
                }
            }
			// Reusing the one sum array is fine because set copies its two values out.
			res.set(x, y,(float[]) sum);

        }
        return res;
    }

    public TangentMap expand(float[] filter, int m, int filter_dim_x, int filter_dim_y)
    {
    	// Source (x, y) is written only at (2x, 2y) in the doubled map, so a 3×2 map becomes 6×4
    	// and (2, 1) goes to (4, 2); the convolution at scale 1 then spreads those samples to
    	// their neighbours.
    	TangentMap res = new TangentMap();
    	res.setSize(width*2,height*2);
    	for (int y=0;y<height;y++)
    		for (int x=0;x<width;x++)
    		{
                res.set(x*2,y*2,this.get(x, y));
            }

        res =res.convolove(filter,m,filter_dim_x,filter_dim_y,1);

    	return res;
    }

    /**
     * Gray level comes from each vector's length after subtracting translate from both components,
     * scaled between the map's smallest and largest such length; with translate 0.5, (0.5, 1.5)
     * has length 1.
     */
    public void writeImage(String fileName, float translate){

    	BufferedImage im = new BufferedImage(this.channels[0].getWidth(), this.channels[0].getHeight(), BufferedImage.TYPE_INT_RGB);
    	float [][] pix = new float[this.channels[0].getWidth()][ this.channels[0].getHeight()];
        float max = -0x7fffffff; // maximum of the area
        float min = 0x7fffffff; // minimum of the area
        for (int i =0; i<this.channels[0].getWidth(); i++){
            for (int j=0; j<this.channels[0].getHeight(); j++){
                double tmp = java.lang.Math.sqrt(java.lang.Math.pow(this.channels[0].get(i, j)-translate, 2) + java.lang.Math.pow(this.channels[1].get(i, j)-translate, 2));
                pix[i][j] = (float)tmp;
                if(pix[i][j] > max) max = pix[i][j];
                if(pix[i][j] < min) min = pix[i][j];
            }
        }

        for (int i =0; i<this.channels[0].getWidth(); i++)
            for (int j=0; j<this.channels[0].getHeight(); j++){
                float tmp = ((pix[i][j]-min)*255)/(max-min);
                Color c=new Color((int)tmp, (int)tmp, (int)tmp);
                im.setRGB(i, j, c.getRGB());
            }


            // Write failures are only logged, not thrown.
            try {
                ImageIO.write(im, "bmp", new File(fileName));
            } catch (IOException ex) {
                Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

    public TangentMap add(TangentMap tgm){

        TangentMap res = new TangentMap();
        res.copy(this);
        for (int i=0; i<res.nbChannels; i++){
            res.channels[i].add(tgm.channels[i]);
        }
        return res;
    }

    public void print(){
        float p[];
        for (int i =0; i<5; i++)
            for (int j =0; j<15; j++){
                p = this.get(i, j);
                System.out.println("[ " + p[0] + " , " + p[1] +" ]");

            }


        }
}
