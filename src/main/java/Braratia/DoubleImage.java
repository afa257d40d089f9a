package Braratia;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Single-channel double image, stored row-major (index x+y*width); the double twin of FloatImage. */
public class DoubleImage {
   int width;
   int height;
   double[] data;

   public DoubleImage(){
      this(0,0);
   }
   public DoubleImage(int w, int h){
      width = w;
      height = h;
      data = new double[w*h];
   }

   public int getWidth(){ return width; }
   public int getHeight(){ return height; }
   /** the live pixel array */
   public double[] getData(){ return data; }

   /** pixel value, 0 outside the image */
   public double get(int x, int y){
      if (x < 0 || y < 0 || x >= width || y >= height) return 0.0;
      return data[x+y*width];
   }
   public double get_nocheck(int x, int y){ return data[x+y*width]; }
   /** set a pixel; writes outside the image are ignored */
   public void set(int x, int y, double v){
      if (x < 0 || y < 0 || x >= width || y >= height) return;
      data[x+y*width] = v;
   }
   public void set_nocheck(int x, int y, double v){ data[x+y*width] = v; }

   public DoubleImage copy(){
      DoubleImage ret = new DoubleImage(width, height);
      ret.data = data.clone();
      return ret;
   }
   /** w x h window at (x,y); parts outside this image are 0 */
   public DoubleImage getSubImage(int x, int y, int w, int h){
      DoubleImage ret = new DoubleImage(w, h);
      for (int j=0; j<h; j++)
         for (int i=0; i<w; i++)
            ret.data[i+j*w] = get(x+i, y+j);
      return ret;
   }
   /** bilinear resample to w x h, pixel centres aligned */
   public DoubleImage resize(int w, int h){
      DoubleImage ret = new DoubleImage(w, h);
      for (int j=0; j<h; j++) {
         double sy = Math.min(Math.max((j+0.5)*height/h-0.5, 0), height-1);
         int y0 = (int)sy, y1 = Math.min(y0+1, height-1);
         double t = sy-y0;
         for (int i=0; i<w; i++) {
            double sx = Math.min(Math.max((i+0.5)*width/w-0.5, 0), width-1);
            int x0 = (int)sx, x1 = Math.min(x0+1, width-1);
            double s = sx-x0;
            ret.data[i+j*w] = (1-s)*(1-t)*data[x0+y0*width] + s*(1-t)*data[x1+y0*width]
               + (1-s)*t*data[x0+y1*width] + s*t*data[x1+y1*width];
         }
      }
      return ret;
   }
   /** inclusive summed-area table: pixel (x,y) holds the sum over 0..x, 0..y */
   public DoubleImage getSAT(){
      DoubleImage ret = new DoubleImage(width, height);
      for (int y=0; y<height; y++) {
         double row = 0;
         for (int x=0; x<width; x++) {
            row += data[x+y*width];
            ret.data[x+y*width] = row+(y > 0 ? ret.data[x+(y-1)*width] : 0);
         }
      }
      return ret;
   }

   /* arithmetic, in place */
   public void add(DoubleImage img){
      for (int i=0; i<data.length; i++) data[i] += img.data[i];
   }
   /** add img weighted by w */
   public void add(DoubleImage img, double w){
      for (int i=0; i<data.length; i++) data[i] += w*img.data[i];
   }
   public void add(double v){
      for (int i=0; i<data.length; i++) data[i] += v;
   }
   public void subtract(DoubleImage img){
      for (int i=0; i<data.length; i++) data[i] -= img.data[i];
   }
   public void subtract(double v){
      for (int i=0; i<data.length; i++) data[i] -= v;
   }
   public void multiply(DoubleImage img){
      for (int i=0; i<data.length; i++) data[i] *= img.data[i];
   }
   /** divide by img, whose values are taken as at least min */
   public void divide(DoubleImage img, double min){
      for (int i=0; i<data.length; i++) data[i] /= Math.max(img.data[i], min);
   }
   public void scale(double s){
      for (int i=0; i<data.length; i++) data[i] *= s;
   }
   /** shrink every value towards centre by t; values within t of centre become centre */
   public void softthreshold(double t, int centre){
      for (int i=0; i<data.length; i++) {
         double d = data[i]-centre;
         data[i] = centre+(Math.abs(d) <= t ? 0 : d-Math.signum(d)*t);
      }
   }

   /* running statistics: n is the number of images already added */
   /** running mean over n+1 images */
   public void addToAverage(DoubleImage img, int n){
      if (n == 0) {
         width = img.width;
         height = img.height;
         data = new double[width*height];
      }
      for (int i=0; i<data.length; i++) data[i] = (data[i]*n+img.data[i])/(n+1);
   }
   /** running mean of the square of img */
   public void addToVarianceSquared(DoubleImage img, int n){
      if (n == 0) {
         width = img.width;
         height = img.height;
         data = new double[width*height];
      }
      for (int i=0; i<data.length; i++) data[i] = (data[i]*n+img.data[i]*img.data[i])/(n+1);
   }

   /* reductions */
   public double dotProduct(DoubleImage img){
      double dp = 0;
      for (int i=0; i<data.length; i++) dp += data[i]*img.data[i];
      return dp;
   }
   /** sum of squared differences to img */
   public double sse(DoubleImage img){
      double s = 0;
      for (int i=0; i<data.length; i++) s += (data[i]-img.data[i])*(data[i]-img.data[i]);
      return s;
   }
   public double getMean(){
      double s = 0;
      for (int i=0; i<data.length; i++) s += data[i];
      return s/data.length;
   }
   /** {mean, standard deviation} */
   public double[] getMeanAndSD(){
      double s = 0, s2 = 0;
      for (int i=0; i<data.length; i++) {
         s += data[i];
         s2 += data[i]*data[i];
      }
      s /= data.length;
      return new double[]{s, Math.sqrt(Math.max(s2/data.length-s*s, 0))};
   }
   /** the images one after another in a single vector */
   public static double[] vectorise(DoubleImage[] imgs){
      int len = 0;
      for (DoubleImage img : imgs) len += img.data.length;
      double[] vec = new double[len];
      int off = 0;
      for (DoubleImage img : imgs) {
         System.arraycopy(img.data, 0, vec, off, img.data.length);
         off += img.data.length;
      }
      return vec;
   }
   /** inverse of vectorise for images of w x h */
   public static DoubleImage[] unvectorise(double[] vec, int w, int h){
      DoubleImage[] imgs = new DoubleImage[vec.length/(w*h)];
      for (int k=0; k<imgs.length; k++) {
         imgs[k] = new DoubleImage(w, h);
         System.arraycopy(vec, k*w*h, imgs[k].data, 0, w*h);
      }
      return imgs;
   }

   /* conversions to and from AWT images; channels hold 0..255 */
   /** set this to the luminance of bimg */
   public void convertImage(BufferedImage bimg){
      FloatImage f = new FloatImage();
      f.convertImage(bimg);
      set(f);
   }
   /** split bimg into red, green and blue images */
   public static void convertImage(BufferedImage bimg, DoubleImage r, DoubleImage g, DoubleImage b){
      FloatImage R = new FloatImage(), G = new FloatImage(), B = new FloatImage();
      FloatImage.convertImageRGB(bimg, R, G, B, null);
      r.set(R);
      g.set(G);
      b.set(B);
   }
   void set(FloatImage f){
      width = f.width;
      height = f.height;
      data = new double[width*height];
      for (int i=0; i<data.length; i++) data[i] = f.data[i];
   }
   FloatImage toFloat(){
      FloatImage f = new FloatImage(width, height);
      for (int i=0; i<data.length; i++) f.data[i] = (float)data[i];
      return f;
   }
   /** RGB image from the three channels, clamped to 0..255 */
   public static BufferedImage reconvertImage(DoubleImage r, DoubleImage g, DoubleImage b){
      return FloatImage.reconvertImage(r.toFloat(), g.toFloat(), b.toFloat());
   }

   /* file form: width and height as ints, then the pixels as doubles */
   public void read(DataInputStream in) throws IOException {
      int w = in.readInt(), h = in.readInt();
      double[] d = new double[w*h];
      for (int i=0; i<d.length; i++) d[i] = in.readDouble();
      width = w;
      height = h;
      data = d;
   }
   public void write(DataOutputStream out) throws IOException {
      out.writeInt(width);
      out.writeInt(height);
      for (int i=0; i<data.length; i++) out.writeDouble(data[i]);
   }
   /** write to a file; returns false (and prints the error) on failure */
   public boolean write(String fname){
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fname)))) {
         write(out);
         return true;
      } catch (IOException e) {
         System.out.println(e);
         return false;
      }
   }
}
