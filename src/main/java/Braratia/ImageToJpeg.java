package Braratia;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Writes AWT images to a stream as JPEG; ImageIO does the encoding. */
public class ImageToJpeg {

   /** write the w x h image as a JPEG to out */
   public static void writeJpeg(Image img, OutputStream out, int w, int h) throws IOException {
      int[] pix = new int[w*h];
      PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
      try {
         pg.grabPixels();
      } catch (InterruptedException e) {
         throw new IOException(e);
      }
      BufferedImage bimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      bimg.setRGB(0, 0, w, h, pix, 0, w);
      ImageIO.write(bimg, "jpeg", out);
      out.flush();
   }

   /** write a buffered image as a JPEG to out */
   public static void writeJpeg(BufferedImage img, DataOutputStream out, ImageObserver obs) throws IOException {
      writeJpeg(img, out, img.getWidth(obs), img.getHeight(obs));
   }
}
