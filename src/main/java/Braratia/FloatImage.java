package Braratia;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Single-channel float image, stored row-major (index x+y*width).
    Filters are correlations: tap i of a kernel with half-width m weighs the pixel at
    offset (i-m)*step; pixels beyond the border are mirrored without repeating the edge. */
public class FloatImage {
   public int width;
   public int height;
   float[] data;

   public FloatImage(){
      this(0,0);
   }
   public FloatImage(int w, int h){
      this(w,h,new float[w*h]);
   }
   public FloatImage(int w, int h, float[] data){
      width = w;
      height = h;
      this.data = data;
   }

   public int getWidth(){ return width; }
   public int getHeight(){ return height; }
   /** the live pixel array */
   public float[] getData(){ return data; }

   /** reallocate as a zero image of w x h */
   public void setSize(int w, int h){
      width = w;
      height = h;
      data = new float[w*h];
   }
   public float get(int i){ return data[i]; }
   /** pixel value, 0 outside the image */
   public float get(int x, int y){
      if (x < 0 || y < 0 || x >= width || y >= height) return 0.0f;
      return data[x+y*width];
   }
   public float get_nocheck(int x, int y){ return data[x+y*width]; }
   /** set a pixel; writes outside the image are ignored */
   public void set(int x, int y, float v){
      if (x < 0 || y < 0 || x >= width || y >= height) return;
      data[x+y*width] = v;
   }
   public void set_nocheck(int x, int y, float v){ data[x+y*width] = v; }

   /** bilinear sample; 0 outside the image */
   public float sample(float x, float y){
      if (x < 0 || y < 0 || x > width-1 || y > height-1) return 0.0f;
      int x0 = (int)x, y0 = (int)y;
      int x1 = Math.min(x0+1, width-1), y1 = Math.min(y0+1, height-1);
      float s = x-x0, t = y-y0;
      return (1-s)*(1-t)*data[x0+y0*width] + s*(1-t)*data[x1+y0*width]
         + (1-s)*t*data[x0+y1*width] + s*t*data[x1+y1*width];
   }

   public FloatImage copy(){
      return new FloatImage(width, height, data.clone());
   }
   /** make this a copy of img */
   public void copy(FloatImage img){
      width = img.width;
      height = img.height;
      data = img.data.clone();
   }
   /** w x h window at (x,y); parts outside this image are 0 */
   public FloatImage getSubImage(int x, int y, int w, int h){
      FloatImage ret = new FloatImage(w, h);
      for (int j=0; j<h; j++)
         for (int i=0; i<w; i++)
            ret.data[i+j*w] = get(x+i, y+j);
      return ret;
   }
   public FloatImage getRect(int x, int y, int w, int h){
      return getSubImage(x, y, w, h);
   }
   /** bilinear resample to w x h, pixel centres aligned */
   public FloatImage resize(int w, int h){
      FloatImage ret = new FloatImage(w, h);
      for (int j=0; j<h; j++) {
         float sy = Math.min(Math.max((j+0.5f)*height/h-0.5f, 0), height-1);
         for (int i=0; i<w; i++) {
            float sx = Math.min(Math.max((i+0.5f)*width/w-0.5f, 0), width-1);
            ret.data[i+j*w] = sample(sx, sy);
         }
      }
      return ret;
   }
   /** affine resample: pixel (x,y) of the w x h result is read at mat*(x,y,1) */
   public FloatImage transform(float[][] mat, int w, int h){
      FloatImage ret = new FloatImage(w, h);
      for (int y=0; y<h; y++)
         for (int x=0; x<w; x++)
            ret.data[x+y*w] = sample(mat[0][0]*x+mat[0][1]*y+mat[0][2], mat[1][0]*x+mat[1][1]*y+mat[1][2]);
      return ret;
   }

   /* arithmetic, in place */
   public void add(FloatImage img){
      for (int i=0; i<data.length; i++) data[i] += img.data[i];
   }
   /** add img weighted by w */
   public void add(FloatImage img, float w){
      for (int i=0; i<data.length; i++) data[i] += w*img.data[i];
   }
   /** this = a + b, at the size of the smaller of the two */
   public void add(FloatImage a, FloatImage b){
      int w = Math.min(a.width, b.width), h = Math.min(a.height, b.height);
      float[] d = new float[w*h];
      for (int y=0; y<h; y++)
         for (int x=0; x<w; x++)
            d[x+y*w] = a.data[x+y*a.width] + b.data[x+y*b.width];
      width = w;
      height = h;
      data = d;
   }
   public void subtract(FloatImage img){
      for (int i=0; i<data.length; i++) data[i] -= img.data[i];
   }
   public void subtract(float v){
      for (int i=0; i<data.length; i++) data[i] -= v;
   }
   public void multiply(FloatImage img){
      for (int i=0; i<data.length; i++) data[i] *= img.data[i];
   }
   /** divide by img, whose values are taken as at least min */
   public void divide(FloatImage img, float min){
      for (int i=0; i<data.length; i++) data[i] /= Math.max(img.data[i], min);
   }
   /** divide by img where it is not zero */
   public void invScale(FloatImage img){
      for (int i=0; i<data.length; i++)
         if (img.data[i] != 0.0f) data[i] /= img.data[i];
   }
   public void scale(float s){
      for (int i=0; i<data.length; i++) data[i] *= s;
   }
   public void sqrt(){
      for (int i=0; i<data.length; i++) data[i] = (float)Math.sqrt(data[i]);
   }
   public void magnitude(){
      for (int i=0; i<data.length; i++) data[i] = Math.abs(data[i]);
   }
   public void magnitudeSquared(){
      for (int i=0; i<data.length; i++) data[i] *= data[i];
   }
   /** zero the pixels where mask is zero */
   public void mask(FloatImage mask){
      for (int i=0; i<data.length; i++)
         if (mask.data[i] == 0.0f) data[i] = 0.0f;
   }
   /** new image of this*scale+shift */
   public FloatImage shift(float shift, float scale){
      FloatImage ret = new FloatImage(width, height);
      for (int i=0; i<data.length; i++) ret.data[i] = data[i]*scale+shift;
      return ret;
   }
   /** set this to the gradient magnitude of the x and y derivative images */
   public void edgeMagnitude(FloatImage dx, FloatImage dy){
      setSize(dx.width, dx.height);
      for (int i=0; i<data.length; i++)
         data[i] = (float)Math.sqrt(dx.data[i]*dx.data[i]+dy.data[i]*dy.data[i]);
   }
   /** scale and shift to the given mean and standard deviation */
   public void normalise(float mean, float sd){
      normalise(mean, sd, null);
   }
   /** as normalise(mean,sd), with the statistics taken where mask is not zero */
   public void normalise(float mean, float sd, FloatImage mask){
      double s = 0, s2 = 0;
      int n = 0;
      for (int i=0; i<data.length; i++)
         if (mask == null || mask.data[i] != 0.0f) {
            s += data[i];
            s2 += data[i]*data[i];
            n++;
         }
      s /= n;
      // a flat image has no spread to scale: it becomes the mean
      double v = s2/n-s*s, f = v > 0 ? sd/Math.sqrt(v) : 0;
      for (int i=0; i<data.length; i++) data[i] = (float)((data[i]-s)*f+mean);
   }

   /* running statistics: n is the number of images already added */
   /** running mean over n+1 images */
   public void addToAverage(FloatImage img, int n){
      if (n == 0) setSize(img.width, img.height);
      for (int i=0; i<data.length; i++) data[i] = (data[i]*n+img.data[i])/(n+1);
   }
   /** running mean of the magnitude of img */
   public void addToVariance(FloatImage img, int n){
      if (n == 0) setSize(img.width, img.height);
      for (int i=0; i<data.length; i++) data[i] = (data[i]*n+Math.abs(img.data[i]))/(n+1);
   }
   /** running mean of the magnitude of the complex pair (real, imag) */
   public void addToVariance(FloatImage real, FloatImage imag, int n){
      if (n == 0) setSize(real.width, real.height);
      for (int i=0; i<data.length; i++) {
         double m = Math.sqrt(real.data[i]*real.data[i]+imag.data[i]*imag.data[i]);
         data[i] = (float)((data[i]*n+m)/(n+1));
      }
   }
   /** running mean of the square of img */
   public void addToVarianceSquared(FloatImage img, int n){
      if (n == 0) setSize(img.width, img.height);
      for (int i=0; i<data.length; i++) data[i] = (data[i]*n+img.data[i]*img.data[i])/(n+1);
   }
   /** per-pixel variance of the first count images */
   public void calculateVariance(ArrayList<FloatImage> imgs, int count){
      FloatImage mean = new FloatImage();
      FloatImage sq = new FloatImage();
      for (int k=0; k<count; k++) {
         mean.addToAverage(imgs.get(k), k);
         sq.addToVarianceSquared(imgs.get(k), k);
      }
      setSize(mean.width, mean.height);
      for (int i=0; i<data.length; i++) data[i] = Math.max(sq.data[i]-mean.data[i]*mean.data[i], 0.0f);
   }
   /** this = this + shift*(dest-source) */
   public void transform(FloatImage source, FloatImage dest, float shift){
      for (int i=0; i<data.length; i++) data[i] += shift*(dest.data[i]-source.data[i]);
   }
   /** rescale each pixel by the ratio of the new to the old magnitude, to the degree shift */
   public void transformMagnitude(FloatImage oldMag, FloatImage newMag, float shift){
      for (int i=0; i<data.length; i++)
         if (oldMag.data[i] > 1E-7f) data[i] *= 1.0f+shift*(newMag.data[i]/oldMag.data[i]-1.0f);
   }
   /** as transformMagnitude, from squared magnitudes */
   public void transformMagSquared(FloatImage oldMag, FloatImage newMag, float shift){
      for (int i=0; i<data.length; i++)
         if (oldMag.data[i] > 1E-7f)
            data[i] *= 1.0f+shift*((float)Math.sqrt(newMag.data[i]/oldMag.data[i])-1.0f);
   }
   /** scale so that the mean magnitude matches the mean of the model image */
   public void adaptAverage(FloatImage model){
      double m = 0;
      for (int i=0; i<data.length; i++) m += Math.abs(data[i]);
      if (m > 0) scale((float)(model.sum()*data.length/(model.data.length*m)));
   }

   /* reductions */
   public float dotProduct(FloatImage img){
      double dp = 0;
      for (int i=0; i<data.length; i++) dp += data[i]*img.data[i];
      return (float)dp;
   }
   public float dotProduct(FloatImage img, FloatImage mask){
      double dp = 0;
      for (int i=0; i<data.length; i++) dp += data[i]*img.data[i]*mask.data[i];
      return (float)dp;
   }
   public double sum(){
      double s = 0;
      for (int i=0; i<data.length; i++) s += data[i];
      return s;
   }
   public float getMean(){
      return (float)(sum()/data.length);
   }
   /** {mean, standard deviation} */
   public float[] getMeanAndSD(){
      double s = 0, s2 = 0;
      for (int i=0; i<data.length; i++) {
         s += data[i];
         s2 += data[i]*data[i];
      }
      s /= data.length;
      return new float[]{(float)s, (float)Math.sqrt(Math.max(s2/data.length-s*s, 0))};
   }
   public float getMin(){
      float m = Float.MAX_VALUE;
      for (int i=0; i<data.length; i++) m = Math.min(m, data[i]);
      return m;
   }
   public float getMax(){
      float m = -Float.MAX_VALUE;
      for (int i=0; i<data.length; i++) m = Math.max(m, data[i]);
      return m;
   }
   /**
    * The sum of squared differences between img and this image brought to img's mean and
    * variance: 2 n var(img) (1 - r) for n pixels and correlation r, so it falls as the two match.
    */
   public float ncc(FloatImage img){
      float sd = img.getMeanAndSD()[1];
      return 2.0f*width*height*sd*sd*(1.0f - ncc(img, 0, width));
   }
   /** normalised cross-correlation over columns x0 to x1-1 */
   float ncc(FloatImage img, int x0, int x1){
      double sa = 0, sb = 0, sab = 0, saa = 0, sbb = 0;
      int n = (x1-x0)*height;
      for (int y=0; y<height; y++)
         for (int x=x0; x<x1; x++) {
            double a = data[x+y*width], b = img.data[x+y*width];
            sa += a; sb += b; sab += a*b; saa += a*a; sbb += b*b;
         }
      double cov = sab-sa*sb/n;
      double var = (saa-sa*sa/n)*(sbb-sb*sb/n);
      return var > 0 ? (float)(cov/Math.sqrt(var)) : 0.0f;
   }
   /** sum of the ncc of each square patch (height x height) along a strip of patches */
   public float nccPatches(FloatImage img){
      float s = 0;
      for (int x=0; x+height<=width; x+=height) s += ncc(img, x, x+height);
      return s;
   }

   /* filters */
   /** mirror index i into 0..n-1 without repeating the edge pixel */
   static int mirror(int i, int n){
      if (n == 1) return 0;
      i = Math.abs(i)%(2*n-2);
      return i < n ? i : 2*n-2-i;
   }
   /** 1D correlation along x or y of src into a new array; k1 serves even and k2 odd positions along that axis */
   static float[] conv(float[] src, int w, int h, float[] k1, int m1, float[] k2, int m2, int step, boolean alongX){
      float[] out = new float[w*h];
      for (int y=0; y<h; y++)
         for (int x=0; x<w; x++) {
            boolean even = (alongX ? x : y)%2 == 0;
            float[] k = even ? k1 : k2;
            int m = even ? m1 : m2;
            float s = 0;
            for (int i=0; i<k.length; i++)
               s += alongX ? k[i]*src[mirror(x+(i-m)*step, w)+y*w] : k[i]*src[x+mirror(y+(i-m)*step, h)*w];
            out[x+y*w] = s;
         }
      return out;
   }
   static float[] conv(float[] src, int w, int h, float[] k, int m, int step, boolean alongX){
      return conv(src, w, h, k, m, k, m, step, alongX);
   }
   /** filter along x into out */
   public void convolve_x(FloatImage out, float[] k, int m, int step){
      float[] d = conv(data, width, height, k, m, step, true);
      out.width = width;
      out.height = height;
      out.data = d;
   }
   /** filter along y into out */
   public void convolve_y(FloatImage out, float[] k, int m, int step){
      float[] d = conv(data, width, height, k, m, step, false);
      out.width = width;
      out.height = height;
      out.data = d;
   }
   /** separable filter in place along x and y */
   public void convolve(float[] k, int m, int step){
      data = conv(conv(data, width, height, k, m, step, true), width, height, k, m, step, false);
   }
   /** filter along x with k1 at even and k2 at odd columns into out */
   public void dual_convolve_x(FloatImage out, float[] k1, float[] k2, int m1, int m2, int step){
      float[] d = conv(data, width, height, k1, m1, k2, m2, step, true);
      out.width = width;
      out.height = height;
      out.data = d;
   }
   /** filter along y with k1 at even and k2 at odd rows into out */
   public void dual_convolve_y(FloatImage out, float[] k1, float[] k2, int m1, int m2, int step){
      float[] d = conv(data, width, height, k1, m1, k2, m2, step, false);
      out.width = width;
      out.height = height;
      out.data = d;
   }
   /** 2D filter filt[x][y], centred at (mx,my), into result */
   public void convolve(FloatImage result, float[][] filt, int mx, int my, int step){
      float[] out = new float[width*height];
      for (int y=0; y<height; y++)
         for (int x=0; x<width; x++) {
            float s = 0;
            for (int i=0; i<filt.length; i++)
               for (int j=0; j<filt[i].length; j++)
                  s += filt[i][j]*data[mirror(x+(i-mx)*step, width)+mirror(y+(j-my)*step, height)*width];
            out[x+y*width] = s;
         }
      result.width = width;
      result.height = height;
      result.data = out;
   }
   /** this = src filtered with k along x and y, then halved in size ((w+1)/2 x (h+1)/2) */
   public void reduce(FloatImage src, float[] k, int m){
      float[] d = conv(conv(src.data, src.width, src.height, k, m, 1, true), src.width, src.height, k, m, 1, false);
      subsample(d, src.width, src.height);
   }
   /** this = src filtered with the 2D filter (centred at (m,m)), then halved in size */
   public void reduce(FloatImage src, FloatImage filter, int m){
      float[][] filt = new float[filter.width][filter.height];
      for (int i=0; i<filter.width; i++)
         for (int j=0; j<filter.height; j++) filt[i][j] = filter.data[i+j*filter.width];
      FloatImage tmp = new FloatImage();
      src.convolve(tmp, filt, m, m, 1);
      subsample(tmp.data, src.width, src.height);
   }
   /** set this to the even pixels of the w x h array d */
   void subsample(float[] d, int w, int h){
      setSize((w+1)/2, (h+1)/2);
      for (int y=0; y<height; y++)
         for (int x=0; x<width; x++) data[x+y*width] = d[2*x+2*y*w];
   }
   /** out = this doubled in size (pixels on even coordinates, zeros between), filtered with k along x and y */
   public void expand(FloatImage out, float[] k, int m){
      int w = width*2, h = height*2;
      float[] up = new float[w*h];
      for (int y=0; y<height; y++)
         for (int x=0; x<width; x++) up[2*x+2*y*w] = data[x+y*width];
      float[] d = conv(conv(up, w, h, k, m, 1, true), w, h, k, m, 1, false);
      out.width = w;
      out.height = h;
      out.data = d;
   }
   /** 3x3 minimum; pixels outside the image count as border */
   public FloatImage erode2D(float border){
      return morph(border, true);
   }
   /** 3x3 maximum; pixels outside the image count as border */
   public FloatImage dilate2D(float border){
      return morph(border, false);
   }
   FloatImage morph(float border, boolean min){
      FloatImage ret = new FloatImage(width, height);
      for (int y=0; y<height; y++)
         for (int x=0; x<width; x++) {
            float v = data[x+y*width];
            for (int j=-1; j<=1; j++)
               for (int i=-1; i<=1; i++) {
                  int X = x+i, Y = y+j;
                  float u = (X < 0 || Y < 0 || X >= width || Y >= height) ? border : data[X+Y*width];
                  v = min ? Math.min(v, u) : Math.max(v, u);
               }
            ret.data[x+y*width] = v;
         }
      return ret;
   }

   /* conversions to and from AWT images; channels hold 0..255 */
   static int[] grab(Image img, ImageObserver obs){
      if (img instanceof BufferedImage) {
         BufferedImage b = (BufferedImage)img;
         return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
      }
      int w = img.getWidth(obs), h = img.getHeight(obs);
      int[] pix = new int[w*h];
      PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
      try {
         pg.grabPixels();
      } catch (InterruptedException e) {
         System.out.println(e);
         Thread.currentThread().interrupt();
         throw new IllegalStateException("interrupted while grabbing pixels", e);
      }
      return pix;
   }
   /** set this to the luminance of the ARGB pixels */
   public void convertImage(int[] pix, int w, int h){
      setSize(w, h);
      for (int i=0; i<w*h; i++)
         data[i] = 0.299f*((pix[i]>>16)&255)+0.587f*((pix[i]>>8)&255)+0.114f*(pix[i]&255);
   }
   /** set this to the luminance of bimg */
   public void convertImage(BufferedImage bimg){
      convertImage(grab(bimg, null), bimg.getWidth(), bimg.getHeight());
   }
   public static void convertImage(BufferedImage bimg, FloatImage r, FloatImage g, FloatImage b){
      convertImageRGB(bimg, r, g, b, null);
   }
   public static void convertImage(Image img, FloatImage r, FloatImage g, FloatImage b, ImageObserver obs){
      convertImageRGB(img, r, g, b, obs);
   }
   /** split img into red, green and blue images */
   public static void convertImageRGB(Image img, FloatImage r, FloatImage g, FloatImage b, ImageObserver obs){
      int w = img.getWidth(obs), h = img.getHeight(obs);
      int[] pix = grab(img, obs);
      float[] R = new float[w*h], G = new float[w*h], B = new float[w*h];
      for (int i=0; i<w*h; i++) {
         R[i] = (pix[i]>>16)&255;
         G[i] = (pix[i]>>8)&255;
         B[i] = pix[i]&255;
      }
      r.width = g.width = b.width = w;
      r.height = g.height = b.height = h;
      r.data = R;
      g.data = G;
      b.data = B;
   }
   /** split img into luminance Y and chrominance U, V */
   public static void convertImageYUV(Image img, FloatImage y, FloatImage u, FloatImage v, ImageObserver obs){
      FloatImage r = new FloatImage(), g = new FloatImage(), b = new FloatImage();
      convertImageRGB(img, r, g, b, obs);
      float[] Y = new float[r.data.length], U = new float[Y.length], V = new float[Y.length];
      for (int i=0; i<Y.length; i++) {
         Y[i] = 0.299f*r.data[i]+0.587f*g.data[i]+0.114f*b.data[i];
         U[i] = 0.492f*(b.data[i]-Y[i]);
         V[i] = 0.877f*(r.data[i]-Y[i]);
      }
      y.width = u.width = v.width = r.width;
      y.height = u.height = v.height = r.height;
      y.data = Y;
      u.data = U;
      v.data = V;
   }
   public static Image convertToImage(FloatImage r, FloatImage g, FloatImage b){
      return reconvertImage(r, g, b);
   }
   /** inverse of convertImageYUV */
   public static Image convertToImageYUV(FloatImage y, FloatImage u, FloatImage v){
      FloatImage r = new FloatImage(y.width, y.height), g = new FloatImage(y.width, y.height), b = new FloatImage(y.width, y.height);
      for (int i=0; i<y.data.length; i++) {
         r.data[i] = y.data[i]+v.data[i]/0.877f;
         b.data[i] = y.data[i]+u.data[i]/0.492f;
         g.data[i] = (y.data[i]-0.299f*r.data[i]-0.114f*b.data[i])/0.587f;
      }
      return reconvertImage(r, g, b);
   }
   static int clamp(float v){
      return v < 0 ? 0 : (v > 255 ? 255 : Math.round(v));
   }
   /** RGB image from the three channels, clamped to 0..255 */
   public static BufferedImage reconvertImage(FloatImage r, FloatImage g, FloatImage b){
      return reconvertImage(r, g, b, null);
   }
   /** ARGB image from the channels and alpha (RGB when alpha is null) */
   public static BufferedImage reconvertImage(FloatImage r, FloatImage g, FloatImage b, FloatImage a){
      int w = r.width, h = r.height;
      BufferedImage bimg = new BufferedImage(w, h, a == null ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
      int[] pix = new int[w*h];
      for (int i=0; i<w*h; i++)
         pix[i] = ((a == null ? 255 : clamp(a.data[i]))<<24)|(clamp(r.data[i])<<16)|(clamp(g.data[i])<<8)|clamp(b.data[i]);
      bimg.setRGB(0, 0, w, h, pix, 0, w);
      return bimg;
   }
   /** one image 3*w wide holding r, g, b pixel by pixel */
   public static FloatImage interleaveImages(FloatImage r, FloatImage g, FloatImage b){
      FloatImage ret = new FloatImage(3*r.width, r.height);
      for (int i=0; i<r.data.length; i++) {
         ret.data[3*i] = r.data[i];
         ret.data[3*i+1] = g.data[i];
         ret.data[3*i+2] = b.data[i];
      }
      return ret;
   }
   /** inverse of interleaveImages */
   public static FloatImage[] deinterleaveImages(FloatImage fimg){
      FloatImage[] ret = new FloatImage[3];
      for (int c=0; c<3; c++) {
         ret[c] = new FloatImage(fimg.width/3, fimg.height);
         for (int i=0; i<ret[c].data.length; i++) ret[c].data[i] = fimg.data[3*i+c];
      }
      return ret;
   }

   /* .fimg file: width and height as 4-byte big-endian ints, then the pixels as floats */
   public static int bytesToInt(byte[] b, int off){
      return ((b[off]&255)<<24)|((b[off+1]&255)<<16)|((b[off+2]&255)<<8)|(b[off+3]&255);
   }
   public static void intToBytes(int v, byte[] b, int off){
      b[off] = (byte)(v>>24);
      b[off+1] = (byte)(v>>16);
      b[off+2] = (byte)(v>>8);
      b[off+3] = (byte)v;
   }
   public void read(DataInputStream in) throws IOException {
      int w = in.readInt(), h = in.readInt();
      float[] d = new float[w*h];
      for (int i=0; i<d.length; i++) d[i] = in.readFloat();
      width = w;
      height = h;
      data = d;
   }
   public void write(DataOutputStream out) throws IOException {
      out.writeInt(width);
      out.writeInt(height);
      for (int i=0; i<data.length; i++) out.writeFloat(data[i]);
      out.flush();
   }
   /** read a .fimg file; returns false (and prints the error) on failure */
   public boolean read(String fname){
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fname)))) {
         read(in);
         return true;
      } catch (IOException e) {
         System.out.println(e);
         return false;
      }
   }
   /** write a .fimg file; returns false (and prints the error) on failure */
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
