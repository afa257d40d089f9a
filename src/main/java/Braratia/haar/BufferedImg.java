/*
 * Wraps a BufferedImage with its size cached in maxX and maxY, and adds bounds-checked colour
 * reads and a per-channel box sum. Copies made from another image are stored as TYPE_INT_RGB.
 */
package Braratia.haar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class BufferedImg extends BufferedImage 
{
    private int maxX;
    private int maxY;

    public BufferedImg(int width, int height, int imageType) 
    {
        super(width, height, imageType);
        this.maxX = width;
        this.maxY = height;
    }

    public BufferedImg(BufferedImage pic) 
    {
        // The copy goes pixel by pixel through getRGB and setRGB into an RGB target.
        super(pic.getWidth(), pic.getHeight(), BufferedImage.TYPE_INT_RGB);
        maxX = pic.getWidth();
        maxY = pic.getHeight();

        for (int x = 0; x < maxX; x++) 
        {
            for (int y = 0; y < maxY; y++) 
            {
                this.setRGB(x, y, pic.getRGB(x, y));
            }
        }
    }

    public BufferedImg(Image pic) 
    {
        // The size comes from getWidth(null) and getHeight(null), so the Image must already be
        // loaded; the pixels are then drawn in rather than copied one by one.
        super(pic.getWidth(null), pic.getHeight(null), BufferedImage.TYPE_INT_RGB);
        maxX = pic.getWidth(null);
        maxY = pic.getHeight(null);

        Graphics g = this.getGraphics();
        g.drawImage(pic, 0, 0, null);
    }

    public int maxX() 
    {
        return maxX;
    }

    public int maxY() 
    {
        return maxY;
    }

    /**
     * Row 0, column 0 and anything at or past maxX or maxY give a fresh default Colour instead of
     * a pixel.
     */
    public Colour getVal(int x, int y) 
    {
        if ( x < 1) 
        {
            return new Colour();
        }
        else if ( y < 1) 
        {
            return new Colour();
        }
        else if ( x >= (maxX) ) 
        {
            return new Colour();
        }
        else if ( y >= (maxY) ) 
        {
            return new Colour();
        }

        return new Colour( new Color(this.getRGB(x, y) ) );
    }

    /**
     * Adds channel by channel over the w by h box whose top-left is (x,y); out-of-range cells add
     * getVal's default Colour, so sumArea(0,0,2,2) reads only pixel (1,1).
     */
    public Colour sumArea(int x, int y, int w, int h) 
    {
        Colour sum = new Colour();
        Colour col;

        for (int j = y; j < y+h; j++ ) 
        {
            for (int i = x; i < x+w; i++) 
            {
                col = getVal(i, j);
                sum.setRed(col.getRed() + sum.getRed() );
                sum.setGreen(col.getGreen() + sum.getGreen() );
                sum.setBlue(col.getBlue() + sum.getBlue());
            }
        }

        return sum;
    }
}
