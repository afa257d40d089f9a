/*
 * Builds a dense per-pixel warp from scattered point pairs. First it fits one similarity to all
 * pairs: the two centroids, a uniform scale and a rotation. Each source point then stores, at its
 * rounded pixel, the residual left after the similarity is undone. Pixels without a point are
 * filled by a recursive pyramid, which reduces the support-weighted shifts to half resolution,
 * fills that grid and expands it back. The shift and support arrays are parallel row-major arrays
 * of width*height entries and are replaced whole on each fit, which must run before get.
 */
package Braratia;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jogamp.vecmath.TexCoord2f;

public class MultiscaleWarpRB extends Warp {

   /**
    * Per-pixel flags parallel to xshift and yshift: 1 where a point or a reduced neighbourhood set
    * the shift, 0 where it must be filled. An unsupported entry must hold a zero shift, because
    * reduce filters shifts and flags separately and divides one sum by the other.
    */
   float [] xsupport,ysupport;
   /**
    * Centroids of the source points (mx, my) and the destination points (MX, MY) from the last
    * fit; upsample doubles them along with the grid.
    */
   float mx,my,MX,MY;
   /**
    * Scale times the cosine and sine of the fitted angle, used by get to map from source space
    * into destination space.
    */
   float scostheta,ssintheta;

   /**
    * The target size equals the grid size here; the four-argument constructor lets destination
    * texture coordinates scale to a different size.
    */
   public MultiscaleWarpRB(int w,int h) {
      twidth = width = w;
      theight = height = h;

      xshift = new float[width * height];
      yshift = new float[width * height];
      xsupport = new float[width * height];
      ysupport = new float[width * height];

      mx = my = MX = MY = scostheta = ssintheta = 0;

   }

   public MultiscaleWarpRB(int w,int h,int tw,int th) {
      width = w;
      height = h;
      twidth = tw;
      theight = th;
      xshift = new float[width * height];
      yshift = new float[width * height];
      xsupport = new float[width * height];
      ysupport = new float[width * height];

      mx = my = MX = MY = scostheta = ssintheta = 0;

   }

   /**
    * Deep copy with fresh arrays sized from w's dimensions, so w's arrays must hold at least
    * width*height entries. The similarity parameters are copied too, so get agrees with w.
    */
   public void copy(MultiscaleWarpRB w) {
      width = w.width;
      height = w.height;
      twidth = w.twidth;
      theight = w.theight;
      xshift = new float[width * height];
      yshift = new float[width * height];
      xsupport = new float[width * height];
      ysupport = new float[width * height];
      for (int i = 0; i < width * height; i++) {
         xshift[i] = w.xshift[i];
         yshift[i] = w.yshift[i];
         xsupport[i] = w.xsupport[i];
         ysupport[i] = w.ysupport[i];
      }

      mx = w.mx;
      my = w.my;
      MX = w.MX;
      MY = w.MY;
      scostheta = w.scostheta;
      ssintheta = w.ssintheta;

   }


   @Override
   public boolean interpolate(Template src,Template dst,boolean mirror,boolean no_extrap) {
    src.copySamples(dst);
	Vector pts_src = src.getPoints(mirror);
	Vector pts_dst = dst.getPoints(mirror);
    Point2D.Float[] p = new Point2D.Float[pts_src.size()];
    Point2D.Float[] q = new Point2D.Float[pts_dst.size()];
    Point2D.Float[] pb = new Point2D.Float[pts_src.size()];
    Point2D.Float[] qb = new Point2D.Float[pts_dst.size()];
    // pts_dst is indexed with pts_src's size, so it needs at least as many points. After
    // stripping, qb is passed as the source set and pb as the destination set, with k as the
    // count.
    for (int i=0;i<pts_src.size();i++){
       p[i] = (Point2D.Float) pts_src.elementAt(i);
       q[i] = (Point2D.Float) pts_dst.elementAt(i);
    }
    int k = stripPoints(p, q, pb, qb, pts_src.size(), twidth, theight, width, height);
	return interpolate(k,qb,pb,no_extrap);
   }


   @Override
   public boolean interpolate(int n, Point2D.Float[] pts_src, Point2D.Float[] pts_dst, boolean no_extrap) {
    ArrayList<Point2D.Float> p = new ArrayList<Point2D.Float>();
    ArrayList<Point2D.Float> q = new ArrayList<Point2D.Float>();
    for (int i=0;i<n;i++){
        p.add(pts_src[i]);
        q.add(pts_dst[i]);
    }
    return interpolate(n,p,q,no_extrap);
   }

   /**
    * The loops run to pts_src.size() rather than n, and pts_dst must be at least that long. With
    * an empty list the means are zero divided by zero (NaN). If all source points coincide, sigx
    * is zero and s is infinite.
    */
   public boolean interpolate(int n, List<Point2D.Float> pts_src, List<Point2D.Float> pts_dst, boolean no_extrap) {
     int i,pix;
     float x,y,num,denom,theta,cos,sin,s,sigx,sigy,dx,dy;

     sigx = sigy = mx = my = MX = MY = 0;

     // Reallocating zeroes every shift and flag, so pixels hit by none of this call's points start
     // unsupported with zero shift, as reduce needs.
     xshift = new float[width * height];
     yshift = new float[width * height];
     xsupport = new float[width * height];
     ysupport = new float[width * height];

     for (i=0;i<pts_src.size();i++) {


        Point2D.Float p = pts_src.get(i);
        Point2D.Float q = pts_dst.get(i);

        mx += p.x;
        my += p.y;
        MX += q.x;
        MY += q.y;
     }

     mx /= (float) pts_src.size();
     MX /= (float) pts_src.size();
     my /= (float) pts_src.size();
     MY /= (float) pts_src.size();

     for (i=0;i<pts_src.size();i++) {


        Point2D.Float p = pts_src.get(i);
        Point2D.Float q = pts_dst.get(i);

        dx = p.x - mx;
        dy = p.y - my;
        sigx += dx * dx + dy * dy;
        dx = q.x - MX;
        dy = q.y - MY;
        sigy += dx * dx + dy * dy;
     }

     // Uniform scale from the ratio of spreads: if destination points lie twice as far from their
     // centroid as source points, sigy = 4·sigx and s = 2.
     s = (float) Math.sqrt(sigy / sigx);

     num = denom = 0;

     for (i=0;i<pts_src.size();i++) {

        Point2D.Float p = pts_src.get(i);
        Point2D.Float q = pts_dst.get(i);

        // These sums give atan2 the angle that turns the centred destination points onto the
        // centred source points. The common factor s scales both sums and leaves the angle
        // unchanged.
        num += s * (p.y - my) * (q.x - MX) - s * (p.x - mx) * (q.y - MY);
        denom += s * (p.x - mx) * (q.x - MX) + s * (p.y - my) * (q.y - MY);
     }

     theta = (float) Math.atan2(num,denom);

     // Dividing by s makes the mapping below undo both scale and rotation, pulling a destination
     // point back into source space.
     cos = (float) Math.cos(theta) / s;
     sin = (float) Math.sin(theta) / s;

     scostheta = s * (float)Math.cos(theta);
     ssintheta = s * (float)Math.sin(theta);

     for (i=0;i<pts_src.size();i++) {

        Point2D.Float paf = pts_src.get(i);
        Point2D.Float qaf = pts_dst.get(i);

        // Points are binned to the nearest pixel. Points off the grid still shaped the similarity
        // but set no shift, and when two points round to the same pixel the later one wins.
        int px = Math.round(paf.x);
        int py = Math.round(paf.y);

        if (px >= 0 && px < width && py >=0 && py < height) {
           pix = px + width * py;

           x = (qaf.x - MX) * cos - (qaf.y - MY) * sin + mx;
           y = (qaf.x - MX) * sin + (qaf.y - MY) * cos + my;

           xsupport[pix] = ysupport[pix] = 1;

           // The stored shift is the part the similarity cannot explain; it is zero when the
           // similarity maps this pair exactly.
           xshift[pix] = x - paf.x;
           yshift[pix] = y - paf.y;
        }
     }

     interpolate();

     return true;
   }
   /**
    * Fills unsupported pixels by recursion: reduce to half size, fill that, expand back, then copy
    * expanded values only where the flag is 0, so point shifts are kept. Recursion stops once
    * either side is 1, where unsupported shifts stay 0; for example 5x3 goes to 3x2, then 2x1,
    * which stops. Flags are not updated, so they still mark only the original points.
    */
   int interpolate() {

     if (width > 1 && height > 1) {
        MultiscaleWarpRB small = new MultiscaleWarpRB((width + 1) / 2, (height + 1) / 2);
        MultiscaleWarpRB big = new MultiscaleWarpRB(width,height);
        small.reduce(this);
        small.interpolate();
        big.expand(small);

        for (int y=0;y<height;y++) {
           for (int x =0;x<width;x++) {

              int pix = x + y * width;

              if (xsupport[pix] == 0) xshift[pix] = big.xshift[pix];
		      if (ysupport[pix] == 0) yshift[pix] = big.yshift[pix];
           }
        }

     }

     return 1;
   }

    public boolean interpolate(TexCoord2f[] pts_src, TexCoord2f[] pts_dst, boolean no_extrap) {
    Point2D.Float[] src = new Point2D.Float[pts_src.length];
    Point2D.Float[] dst = new Point2D.Float[pts_dst.length];
    for (int i=0;i<src.length;i++){
        // Source coordinates scale by the grid size and destination ones by the target size, with
        // no y flip, unlike the List overload.
        src[i] = new Point2D.Float(pts_src[i].x*width,pts_src[i].y*height);
        dst[i] = new Point2D.Float(pts_dst[i].x*twidth,pts_dst[i].y*theight);
    }
    return interpolate(src.length,src,dst,no_extrap);
    }
    public boolean interpolate(List<TexCoord2f> vpts_src, List<TexCoord2f> vpts_dst, boolean no_extrap) {
    int n=vpts_src.size();
    Point2D.Float[] src = new Point2D.Float[n];
    Point2D.Float[] dst = new Point2D.Float[n];
    for (int i=0;i<n;i++){
        TexCoord2f tpt=vpts_src.get(i);
        // y is flipped, so 0.25 with height 100 becomes row 75.
        src[i] = new Point2D.Float(tpt.x*width,(1.0f-tpt.y)*height);
        tpt=vpts_dst.get(i);
        dst[i] = new Point2D.Float(tpt.x*twidth,(1.0f-tpt.y)*theight);
    }
    return interpolate(src.length,src,dst,no_extrap);
    }

   /**
    * Turns this into a half-size copy of orig, rounded up so 5 becomes 3, using a 5-tap binomial
    * kernel at every second pixel. The shift is divided by the filtered flag, so only supported
    * pixels count: a lone supported neighbour with shift 3 and weight w gives 3w/w = 3. A flag
    * becomes 1 wherever any supported pixel was in reach.
    */
   int reduce(MultiscaleWarpRB orig) {
      int i,j,k,l,x,y,width2,height2,u,v,pix,n,m;
      float xsum,ysum,sxsum,sysum;
      // filter for sub-sampling
      float filter[] = {1/16f,4/16f,6/16f,4/16f,1/16f};

      m = 2;
      n = filter.length;

      width2 = 2 * orig.width;
      height2 = 2 * orig.height;

      width = (orig.width + 1) / 2;
      height = (orig.height + 1) / 2;
      xshift = new float[width * height];
      yshift = new float[width * height];
      xsupport = new float[width * height];
      ysupport = new float[width * height];

      pix = 0;
      for (y = 0; y < orig.height;y += 2) {
         for (x = 0; x < orig.width;x += 2) {
           sysum = sxsum = ysum = xsum = 0;

           for (i=0,l=y-m;i<n;i++,l++) {

              // Negative rows reflect through abs (-1 reads row 1). Rows past the end fold back
              // repeating the last row: with height 4, row 4 reads 3 and row 5 reads 2.
              j = Math.abs(l) % height2;
              if (j >= orig.height) j = height2 - j - 1;

              for (k = 0,u = x - m;k<n;k++,u++) {
                 v = Math.abs(u) % width2;
                 if (v >= orig.width) v = width2 - v - 1;

                 xsum += filter[i] * filter[k] * orig.xshift[v + j * orig.width];
                 ysum += filter[i] * filter[k] * orig.yshift[v + j * orig.width];
                 sxsum += filter[i] * filter[k] * orig.xsupport[v + j * orig.width];
                 sysum += filter[i] * filter[k] * orig.ysupport[v + j * orig.width];
              }
           }

           if (sxsum != 0) {
              xshift[pix] = xsum / sxsum;
              xsupport[pix] = 1;
           } else {
              xshift[pix] = 0;
              xsupport[pix] = 0;
           }

           if (sysum != 0) {
              yshift[pix] = ysum / sysum;
              ysupport[pix] = 1;
           } else {
              yshift[pix] = 0;
              ysupport[pix] = 0;
           }

           pix++;
         }
      }
      return 1;
   }

   int expand(MultiscaleWarpRB small) {
      // Between zero-filled pixels this kernel gives every output a total weight of 1. An even
      // position gets 0.125 + 0.75 + 0.125, an odd one 0.5 + 0.5.
      float [] filter = {0.125f,0.5f,0.75f,0.5f,0.125f};
      return expand(small,filter,2);
   }

   /**
    * Spreads small over this object's existing size: each sample lands on pixel (2x, 2y), the rest
    * stay zero, and convolve interpolates between them. Shifts are not rescaled, since interpolate
    * keeps full-resolution units at every level.
    */
   int expand(MultiscaleWarpRB small,float[] filter,int m) {
      int x,y,X,Y,pix,n,spix;

      n = filter.length;

      // working space for expansion
      xshift = new float[width * height];
      yshift = new float[width * height];
      xsupport = new float[width * height];
      ysupport = new float[width * height];

      for (y = 0; y < small.height;y++) {
         for (x = 0; x < small.width; x++) {

           X = 2 * x;
           Y = 2 * y;

           if (X < width && Y < height) {

              pix = X + Y * width;
              spix = x + y * small.width;

              xshift[pix] = small.xshift[spix];
              yshift[pix] = small.yshift[spix];
              xsupport[pix] = small.xsupport[spix];
              ysupport[pix] = small.ysupport[spix];

           }
         }
      }

      convolve(filter,n,m,1);

      return 1;
   }
   /**
    * Like expand, but small's shifts and centroids count its own pixels, so both are doubled.
    * Scale-times-rotation is unchanged, because both sides of the similarity double together.
    */
   public int upsample(MultiscaleWarpRB small,float[] filter,int m) {
      int x,y,X,Y,pix,n,spix;

      n = filter.length;

      // working space for expansion
      xshift = new float[width * height];
      yshift = new float[width * height];
      xsupport = new float[width * height];
      ysupport = new float[width * height];

      for (y = 0; y < small.height;y++) {
           for (x = 0; x < small.width; x++) {

           X = 2 * x;
           Y = 2 * y;

           if (X < width && Y < height) {

              pix = X + Y * width;
              spix = x + y * small.width;

              xshift[pix] = 2 * small.xshift[spix];
              yshift[pix] = 2 * small.yshift[spix];
              xsupport[pix] = small.xsupport[spix];
              ysupport[pix] = small.ysupport[spix];

           }
        }
      }

      mx = 2 * small.mx;
      my = 2 * small.my;
      MX = 2 * small.MX;
      MY = 2 * small.MY;

      scostheta = small.scostheta;
      ssintheta = small.ssintheta;

      convolve(filter,n,m,1);

      return 1;
   }

   /**
    * The horizontal pass writes into tmp, then tmp's vertical pass overwrites this object's
    * arrays.
    */
   void convolve(float [] filter, int n, int m, int scale) {
      MultiscaleWarpRB tmp = new MultiscaleWarpRB(width,height);

      convolve_x(tmp,filter,n,m,scale);
      tmp.convolve_y(this,filter,n,m,scale);
   }
   /**
    * Correlates each row of all four arrays with filter, centred on x, with m taps each side
    * spaced scale pixels apart, and writes the result into o.
    */
   void convolve_x(MultiscaleWarpRB o, float [] filter, int n, int m,int scale) {
      int i,j,x,y,k,width2;
      float xsum,ysum,sxsum,sysum;
      int row;

      width2 = width * 2;

      row = 0;
      for (y = 0; y < height;y++) {

           for (x = 0; x < width;x++) {

           xsum = ysum = sysum = sxsum = 0;

           // sum over the filter
           for (i=0,k=x-m*scale;i<n;i++,k+=scale) {

              // circularly wrap the indices -- with reflection
              j = Math.abs(k) % width2;
              // Mirrors without repeating the edge: with width 4, index -1 reads 1, 4 reads 2 and
              // 5 reads 1.
              if (j >= width) j = Math.abs(width2 - j - 2);

              xsum += filter[i] * xshift[row + j];
              ysum += filter[i] * yshift[row + j];
              sxsum += filter[i] * xsupport[row + j];
              sysum += filter[i] * ysupport[row + j];
           }

           o.xshift[row + x] = xsum;
           o.yshift[row + x] = ysum;
           o.xsupport[row + x] = sxsum;
           o.ysupport[row + x] = sysum;
         }

         row += width;
      }
   }
   /**
    * Works on flat offsets: y steps by width, and m and scale are multiplied by width so that one
    * tap step moves scale rows.
    */
   void convolve_y(MultiscaleWarpRB o,float [] filter, int n, int m,int scale) {
      int i,j,x,y,k,height2;
      float xsum,ysum,sxsum,sysum;

      height2 = 2 * width * height;

      m *= width * scale;
      scale *= width;

      for (x = 0; x < width;x++) {

           for (y = 0; y < width * height;y += width) {

           // sum over the filter
           xsum = ysum = sysum = sxsum = 0;
           for (i=0,k=y-m;i<n;i++,k+=scale) {

              // circularly wrap the indices -- with reflection
              j = Math.abs(k) % height2;
              // The same mirror in offsets: with height 4, row 4's offset 4W folds to 2W, which is
              // row 2.
              if (j >= width * height) {
                     j = Math.abs(height2 - j - 2 * width);
              }

              xsum += filter[i] * xshift[j + x];
              ysum += filter[i] * yshift[j + x];
              sxsum += filter[i] * xsupport[j + x];
              sysum += filter[i] * ysupport[j + x];

           }
           o.xshift[y + x] = xsum;
           o.yshift[y + x] = ysum;
           o.xsupport[y + x] = sxsum;
           o.ysupport[y + x] = sysum;

         }
      }
   }
   @Override
   public float[] get(int x,int y){
    float [] u = new float [2];
    float k,l;
    int pix=x+y*width;
    k=xshift[pix]+x;
    l=yshift[pix]+y;
    u[0] = (k-mx)*scostheta+(l-my)*ssintheta + MX;
	u[1] = -(k-mx)*ssintheta+(l-my)*scostheta+ MY;
	return u;

}

/**
 * Refits this warp to om followed by on, feeding each pixel through om.sample and then on.sample.
 * Every pixel is an integer point inside the grid, so all pixels get support, the pyramid fill
 * changes nothing and the similarity uses all pixels.
 */
public void concatenate(MultiscaleWarpRB om,MultiscaleWarpRB on){
    int i=0;
    Point2D.Float [] pts_src = new Point2D.Float[width*height];
    Point2D.Float [] pts_dst = new Point2D.Float[width*height];
    float [] u,v;
    for(int y=0;y<height;y++){
        for(int x=0;x<width;x++){
            pts_src[i]=new Point2D.Float(x,y);
            u=om.sample(x,y);
            v=on.sample(u[0],u[1]);
            pts_dst[i]=new Point2D.Float(v[0],v[1]);
            i++;
        }
    }
    interpolate(pts_src.length,pts_src,pts_dst,false);
}

}
