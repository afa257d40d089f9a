package Braratia;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;

/** Pyramid manipulation class.
*/
public class Pyramid {

   /* steerable pyramid fields */
   public FloatImage smooth;     /* current lowpass subband */
   public FloatImage[] horizontal; /* array of horizontal oriented subbands */
   public FloatImage[] vertical;   /* array of vertical oriented subbands */
   public int levels;           /* number of levels */

/** set up initial variables */
   public Pyramid(){
      // No bands and smooth left null; addWeighted treats levels 0 as not yet allocated.
      levels = 0;
      horizontal = vertical = null;
   }
   /** allocate values for steerable pyramid, w,h is image size */
   public Pyramid(int w,int h, int levels){
      int lev;
      int bw,bh;

      this.levels = levels;

      horizontal=new FloatImage[levels]; /* Top level is band 0 */
      vertical=new FloatImage[levels]; /* Top level is band 0 */

      bw = w;
      bh = h;

      for (lev=0; lev < levels; lev++) {
	 horizontal[lev] = new FloatImage(bw,bh);
	 vertical[lev] = new FloatImage(bw,bh);

         bw = (bw+1) / 2;
         bh = (bh+1) / 2;
      }
      smooth = new FloatImage(bw,bh);
   }
  /** copy image into pyramid smooth */
   public void setImage(FloatImage img){
      // Replaces any bands, so the pyramid holds only the copied image until build_pyramid runs.
      smooth = img.copy();
      levels = 0;
      vertical = horizontal = null;
   }
   /** copies the given pyramid into 'this' pyramid,
       if copySmooth is true, copy smooth as well. */
   public void copy(Pyramid pyr, boolean copySmooth){
      levels = pyr.levels;
      horizontal = new FloatImage[levels];
      vertical = new FloatImage[levels];
      for (int i = 0; i < levels; i++){
         horizontal[i] = pyr.horizontal[i].copy();
         vertical[i] = pyr.vertical[i].copy();
      }
      if(copySmooth) smooth = pyr.smooth.copy();
   }
   /** overloaded method which copies all arrays including smooth */
   public void copy(Pyramid pyr){
      copy(pyr,true);
   }
   /** returns a copy of the pyramid */
   public Pyramid copy(boolean copySmooth){
      Pyramid ret = new Pyramid();
      ret.levels = levels;
      ret.horizontal = new FloatImage[levels];
      ret.vertical = new FloatImage[levels];
      for (int i = 0; i < levels; i++){
         ret.horizontal[i] = horizontal[i].copy();
         ret.vertical[i] = vertical[i].copy();
      }
      if(copySmooth) ret.smooth = smooth.copy();
      return ret;
   }

   /** copy an individual subband. Note that the from band and
       to band must already be set up for this to work properly */
  public boolean copySubband(Pyramid pyr, int lev){
     // Fails without changes if lev is out of range for either pyramid or the horizontal band
     // sizes differ; the vertical sizes are not compared.
     if(lev >=levels || lev >= pyr.levels) return false;
     if (horizontal[lev].width != pyr.horizontal[lev].width ||
         horizontal[lev].height != pyr.horizontal[lev].height)
	 return false;
     horizontal[lev] = pyr.horizontal[lev].copy();
     vertical[lev] = pyr.vertical[lev].copy();
     return true;
  }
   /** build a new pyramid from given smooth subband */
   public void build_pyramid(Filter H, Filter G,int levs) {
      FloatImage tmp = new FloatImage();
      horizontal = new FloatImage[levs];
      vertical = new FloatImage[levs];
      levels = levs;
      for (int i = 0; i < levels; i++) {
	 // Both bands are taken at the current smooth size before it is reduced, so band i matches the
	 // image at level i.
	 this.horizontal[i] = new FloatImage(this.smooth.width,this.smooth.height);
	 this.smooth.convolve_x(this.horizontal[i],G.data,G.m,1);

	 this.vertical[i] = new FloatImage(this.smooth.width,this.smooth.height);
	 this.smooth.convolve_y(this.vertical[i],G.data,G.m,1);

	 tmp.reduce(this.smooth,H.data,H.m);
	 // tmp is the reduce output on every pass. Copying keeps smooth from sharing storage with it,
	 // so the next reduce does not read and write the same image.
	 this.smooth = tmp.copy();
      }
   }
   /** collapse pyramid, given filters */
   public void collapse_pyramid(Filter H, Filter L1, Filter K1, Filter L2, Filter K2, int bm) {
      FloatImage tmp = new FloatImage();
      FloatImage tmp2 = new FloatImage();
      // Coarsest band first: each pass expands the current smooth and folds in that level's two
      // bands, so smooth grows back to full size at level 0.
      for (int i = this.levels-1; i >= 0; i--) {
	 this.smooth.expand(tmp,H.data,H.m);

	 // tmp2 is sized from the horizontal band and reused for the vertical one, so both
	 // orientations at a level must match. Each band is filtered through tmp2 and written back
	 // into itself.
	 tmp2.setSize(this.horizontal[i].width,this.horizontal[i].height);
	 this.horizontal[i].dual_convolve_x(tmp2,L1.data,L2.data,L1.m,L2.m,bm);
	 tmp2.dual_convolve_y(this.horizontal[i],K1.data,K2.data,K1.m,K2.m,1);


	 this.vertical[i].dual_convolve_y(tmp2,L1.data,L2.data,L1.m,L2.m, bm);
	 tmp2.dual_convolve_x(this.vertical[i],K1.data,K2.data,K1.m,K2.m,1);

	 // tmp and horizontal[i] are combined into tmp2, then tmp2 and vertical[i] into the new
	 // smooth.
	 tmp2.add(tmp,this.horizontal[i]);
	 this.smooth.add(tmp2,this.vertical[i]);
      }
      // The bands are consumed in place, so the pyramid is left as a single image with no levels.
      this.vertical = this.horizontal = null;
      this.levels = 0;
   }
   /** take magnitude of all composite images in pyramid to
       get magnitude pyramid. */
   public void magnitude(){
      for (int i=0; i<levels; i++) {
         horizontal[i].magnitude();
         vertical[i].magnitude();
      }
   }
   /** take magnitude-squared of orientation images in pyramid to
       get magnitude pyramid. */
   public void magnitudeSquared(){
      for (int i=0; i<levels; i++) {
         horizontal[i].magnitudeSquared();
         vertical[i].magnitudeSquared();
      }
   }
   /** add images to to the variance of the current pyramid.
       each pyramid must have the same number of levels to return true.
       Note that the current pyramid has ONLY orientation information. No
       smooth appended to this pyramid.
    */
   public boolean add_to_variance(Pyramid pyr, int n){
      // n is the number of pyramids already added. n == 0 discards earlier bands and starts from
      // empty images, so the first call must pass 0. On a level mismatch this returns false and
      // adds nothing.
      if (n == 0) {
         levels = pyr.levels;
         horizontal=new FloatImage[levels];
         vertical=new FloatImage[levels];
         for (int i = 0; i < levels; i++) {
            horizontal[i] = new FloatImage();
            vertical[i] = new FloatImage();
         }
      }
      if (pyr.levels != levels) return false;
      for (int i=0; i<levels; i++) {
        horizontal[i].addToVariance(pyr.horizontal[i],n);
        vertical[i].addToVariance(pyr.vertical[i],n);
      }
      return true;
   }
   /** add images to to the variance of the current pyramid.
       each pyramid must have the same number of levels to return true.
       Note that the current pyramid has ONLY orientation information. No
       smooth appended to this pyramid.
    */
   public boolean add_to_varianceSquared(Pyramid pyr, int n){
     float[] H =  {.0625f, .25f, .375f, .25f, .0625f};
      if (n == 0) {
         levels = pyr.levels;
         horizontal=new FloatImage[levels];
         vertical=new FloatImage[levels];
         for (int i = 0; i < levels; i++) {
            horizontal[i] = new FloatImage();
            vertical[i] = new FloatImage();
         }
      }
      if (pyr.levels != levels) return false;
      for (int i=0; i<levels; i++) {
        horizontal[i].addToVarianceSquared(pyr.horizontal[i],n);
        vertical[i].addToVarianceSquared(pyr.vertical[i],n);
      }
      return true;
   }
   /** add magnitude of imaginary and real components to to the
      magnitude of the current pyramid.
       each pyramid must have the same number of levels to return true.
       Note that the current pyramid has ONLY orientation information. No
       smooth appended to this pyramid.
    */
   public boolean addToComplexMagnitudeAverage(Pyramid real, Pyramid imag, int n){
      // Same contract as add_to_variance; the level counts of both real and imag must match.
      if (n == 0) {
         levels = real.levels;
         horizontal=new FloatImage[levels];
         vertical=new FloatImage[levels];
         for (int i = 0; i < levels; i++) {
            horizontal[i] = new FloatImage();
            vertical[i] = new FloatImage();
         }
      }
      if (real.levels != levels ||imag.levels != levels) return false;
      for (int i=0; i<levels; i++) {
        horizontal[i].addToVariance(real.horizontal[i],imag.horizontal[i],n);
        vertical[i].addToVariance(real.vertical[i],imag.vertical[i],n);
      }
      return true;
   }
   /** add images to to the avg of the current pyramid.
       each pyramid must have the same number of levels to return true.
       Note that the current pyramid has ONLY orientation information. No
       smooth appended to this pyramid. Used for weights.
    */
   public boolean add_to_average(Pyramid pyr,int n) {
      if (n == 0) {
         levels = pyr.levels;
         horizontal=new FloatImage[levels];
         vertical=new FloatImage[levels];
         for (int i = 0; i < levels; i++) {
            horizontal[i] = new FloatImage();
            vertical[i] = new FloatImage();
         }
      }
      if (pyr.levels != levels) return false;
      for (int i=0; i<levels; i++) {
        horizontal[i].addToAverage(pyr.horizontal[i],n);
        vertical[i].addToAverage(pyr.vertical[i],n);
      }
      return true;
   }
   /** add pyr to this pyramid with the specified weight.
       each pyramid must have the same number of levels to return true. */
   public boolean addWeighted(Pyramid pyr, float w) {
      // An empty pyramid becomes an accumulator here: bands are allocated at pyr's sizes before
      // pyr is added with weight w.
      if (levels ==0) {
         levels = pyr.levels;
         horizontal=new FloatImage[levels];
         vertical=new FloatImage[levels];
         for (int i = 0; i < levels; i++) {
            horizontal[i] = new FloatImage(pyr.horizontal[i].width,pyr.horizontal[i].height);
            vertical[i] = new FloatImage(pyr.vertical[i].width,pyr.vertical[i].height);
         }
      }
      if (levels != pyr.levels) return false;
      for (int i=0; i<levels; i++) {
        horizontal[i].add(pyr.horizontal[i],w);
        vertical[i].add(pyr.vertical[i],w);
      }
      return true;
   }
   /** convolve each sub-band with the given kernel */
   public void convolve(Filter H){
      for (int i=0; i<levels; i++) {
        horizontal[i].convolve(H.data,H.m,1);
        vertical[i].convolve(H.data,H.m,1);
      }
   }
   /** adapt the average of the current pyramid to the average of the
       given pyramid. The magnitude of each band of this pyramid is
       smoothed with a binomial filter and each band is rescaled so that
       its magnitude matches the model.
       *  @param magPyr is the pyramid to get the model average from
       *  @param smooth determines whether to convolve the model pyramid with a binomial
       kernel before using it
       * returns true if the operation completed successfully, false if failed */
   public boolean adaptAverage(Pyramid magPyr, boolean smooth){
      int i;
      Pyramid oldMagPyr = new Pyramid();
      Filter H = new Filter();
      // Checked first, so on a level mismatch neither pyramid is touched.
      if(magPyr.levels != levels) return false;

      // With n = 0 this takes fresh statistics of this pyramid's own bands, used as the current
      // magnitude.
      oldMagPyr.add_to_variance(this,0);

      // Binomial kernel 1,4,6,4,1 over 16. It sums to 1, so smoothing keeps the overall level of
      // each band.
      H.data = new float[5];
      H.m = 2;
      H.data[4] = H.data[0] = .0625f;
      H.data[3] = H.data[1] = .25f;
      H.data[2] = .375f;

      oldMagPyr.convolve(H);
      // The model is smoothed in place, so callers that reuse magPyr see the change. The parameter
      // hides the smooth field here.
      if(smooth) magPyr.convolve(H);
   /* transform texture to have shape of new band but same harmonic structure like old band*/
      for (i=0; i<levels; i++) {
        horizontal[i].transformMagnitude(oldMagPyr.horizontal[i],magPyr.horizontal[i],1.0f);
        vertical[i].transformMagnitude(oldMagPyr.vertical[i],magPyr.vertical[i],1.0f);
      }
      return true;
   }
   /** Adapt the variance of the current pyramid to the variance of the
       given pyramid. Note that the current pyramid is changed; the model
       pyramid is only changed if it is smoothed.
       *  @param varPyr is the pyramid to get the model variance from
       *  @param smooth determines whether to convolve the model pyramid with a binomial
       kernel before using it
       * returns true if the operation completed successfully, false if failed */
   public boolean adaptVariance(Pyramid varPyr, boolean smooth){
      int i;
      Filter H = new Filter();
      if (varPyr.levels != levels) return false;

      H.data = new float[5];
      H.m = 2;
      H.data[4] = H.data[0] = .0625f;
      H.data[3] = H.data[1] = .25f;
      H.data[2] = .375f;
      // varPyr is smoothed in place when asked, then this pyramid's bands are rescaled band by
      // band.
      if(smooth) varPyr.convolve(H);
    /* scale shape band and harmonic band so that new shape band has new variance*/
      for (i=0; i<levels; i++) {
           horizontal[i].adaptAverage(varPyr.horizontal[i]);
           vertical[i].adaptAverage(varPyr.vertical[i]);
      }
      return true;
   }
   /** Adapt the magnitude of the imaginary/real component pairs
       * Note that the current pyramid (the real part) and the model
       * magnitude pyramid are both smoothed in place.
       *  @param imag is the imaginary part belonging to this pyramid
       *  @param magPyr is the model magnitude pyramid
       * returns true if the operation completed successfully, false if failed */
   public boolean adaptComplexAverage(Pyramid imag, Pyramid magPyr){
      Pyramid oldMagPyr = new Pyramid();
      Filter H = new Filter();
      if (magPyr.levels != levels || imag.levels != levels) return false;

      oldMagPyr.addToComplexMagnitudeAverage(this, imag,0);

      H.data = new float[5];
      H.m = 2;
      H.data[4] = H.data[0] = .0625f;
      H.data[3] = H.data[1] = .25f;
      H.data[2] = .375f;

      oldMagPyr.convolve(H);
      // Both oldMagPyr and the caller's magPyr are smoothed, the latter in place on every call.
      magPyr.convolve(H);

   /* transform texture to have shape of new band but same harmonic structure like old band*/
      for (int i=0; i<levels; i++) {
        horizontal[i].transformMagnitude(oldMagPyr.horizontal[i],magPyr.horizontal[i],1.0f);
        vertical[i].transformMagnitude(oldMagPyr.vertical[i],magPyr.vertical[i],1.0f);
      }
      return true;
   }
   /** Transforms the texture of this pyramid by mapping the smoothed
      * magnitudes from source towards destination. This method assumes the input pyramids
      * have been built, and doesn't rebuild them from the original.
      * @param source is the source pyramid for transform
      * @param destination is the pyramid representing the destination for the transform
      * @param oldPyr is a pyramid used for holding temporary information
       * @param shift is the degree of transform to be done
       * @return true if successful */
   public boolean transformTexture(Pyramid oldPyr, Pyramid source, Pyramid destination, float shift)  {
      Pyramid magPyr = new Pyramid();
      Filter H = new Filter();

      magPyr.add_to_variance(this,0);

      // source, destination and oldPyr are overwritten with magnitudes and smoothed before the
      // level check, so they are changed even when false is returned.
      source.magnitude();
      destination.magnitude();
      oldPyr.magnitude();

      if (source.levels != levels || destination.levels != levels) return false;

      H.data = new float[5];
      H.m = 2;
      H.data[4] = H.data[0] = .0625f;
      H.data[3] = H.data[1] = .25f;
      H.data[2] = .375f;

      source.convolve(H);
      destination.convolve(H);
      magPyr.convolve(H);
      oldPyr.convolve(H);

   /* transform texture to have shape of new band but same harmonic structure like old band*/
      for (int i=0; i<levels; i++) {
         oldPyr.horizontal[i].transform(source.horizontal[i],
                                    destination.horizontal[i],shift);
         for (int y=0; y<oldPyr.horizontal[i].height; y++)
            for (int x=0; x<oldPyr.horizontal[i].width; x++) {
               // The shifted magnitude is floored at zero, so transformMagnitude never gets a
               // negative target.
               if (oldPyr.horizontal[i].get(x,y) < 0.0)
		   oldPyr.horizontal[i].set(x,y,0.0f);
	    }
        horizontal[i].transformMagnitude(magPyr.horizontal[i],
                                            oldPyr.horizontal[i], 1.0f);
        oldPyr.vertical[i].transform(source.vertical[i],destination.vertical[i],shift);

         for (int y=0; y<oldPyr.vertical[i].height; y++)
            for (int x=0; x<oldPyr.vertical[i].width; x++) {
               if (oldPyr.vertical[i].get(x,y) < 0.0)
		   oldPyr.vertical[i].set(x,y, 0.0f);
            }
        vertical[i].transformMagnitude(magPyr.vertical[i], oldPyr.vertical[i],
				         1.0f);
      }
      return true;
   }
   /** Transforms the texture of this pyramid by mapping the smoothed
      * squared magnitudes from source towards destination. This method assumes the input pyramids
      * have been built, and doesn't rebuild them from the original.
      * @param source is the source pyramid for transform
      * @param destination is the pyramid representing the destination for the transform
      * @param oldPyr is a pyramid used for holding temporary information
       * @param shift is the degree of transform to be done
       * @return true if successful */
   public boolean transformTextureSquared(Pyramid oldPyr, Pyramid source, Pyramid destination, float shift)  {
      Pyramid magPyr = new Pyramid();
      Filter H = new Filter();

      magPyr.add_to_varianceSquared(this,0);

      // Squared magnitudes; as in transformTexture, the three inputs are changed before the level
      // check.
      source.magnitudeSquared();
      destination.magnitudeSquared();
      oldPyr.magnitudeSquared();

      if (source.levels != levels || destination.levels != levels) return false;

      H.data = new float[5];
      H.m = 2;
      H.data[4] = H.data[0] = .0625f;
      H.data[3] = H.data[1] = .25f;
      H.data[2] = .375f;

      source.convolve(H);
      destination.convolve(H);
      magPyr.convolve(H);
      oldPyr.convolve(H);

   /* transform texture to have shape of new band but same harmonic structure like old band*/
      for (int i=0; i<levels; i++) {
         oldPyr.horizontal[i].transform(source.horizontal[i],
                                    destination.horizontal[i],shift);
         for (int y=0; y<oldPyr.horizontal[i].height; y++)
            for (int x=0; x<oldPyr.horizontal[i].width; x++) {
               if (oldPyr.horizontal[i].get(x,y) < 0.0)
		   oldPyr.horizontal[i].set(x,y,0.0f);
	    }
        horizontal[i].transformMagSquared(magPyr.horizontal[i],
                                            oldPyr.horizontal[i], 1.0f);
        oldPyr.vertical[i].transform(source.vertical[i],destination.vertical[i],shift);

         for (int y=0; y<oldPyr.vertical[i].height; y++)
            for (int x=0; x<oldPyr.vertical[i].width; x++) {
               if (oldPyr.vertical[i].get(x,y) < 0.0)
		   oldPyr.vertical[i].set(x,y, 0.0f);
            }
        vertical[i].transformMagSquared(magPyr.vertical[i], oldPyr.vertical[i],
				         1.0f);
      }
      return true;
   }
   /** calculate the variance image for the pyramid. Each subband is set to
       the variance of the corresponding subbands of the first count
       pyramids in the array.
       * @param pyr pyramid array
       * @param count number of pyramids to use
       */
   public int calculateVariance(ArrayList<Pyramid> pyr, int count)  {
      int i;
      ArrayList<FloatImage> fimg;

      // Levels come from the first pyramid. count must not exceed pyr.size(), and every pyramid
      // needs at least that many levels. Always returns 1.
      levels = pyr.get(0).levels;
      horizontal = new FloatImage[levels];
      vertical = new FloatImage[levels];

      for (int lev =0; lev < levels; lev++) {
         fimg = new ArrayList<FloatImage>();
         for (i = 0; i<count; i++)
            fimg.add(pyr.get(i).horizontal[lev]);
         horizontal[lev] = new FloatImage();
         horizontal[lev].calculateVariance(fimg,count);
         fimg = new ArrayList<FloatImage>();
         for (i = 0; i<count; i++)
            fimg.add(pyr.get(i).vertical[lev]);
         vertical[lev] = new FloatImage();
         vertical[lev].calculateVariance(fimg,count);
      }
      return 1;
    }
    /** Markov Random Field transform
       * For each pixel the neighbourhood (causal pixels in a 5x5 window at this
       * level, a 3x3 window at the next coarser level and one pixel at each
       * coarser level) is compared with the same neighbourhood in each target
       * and source pyramid. Each example is weighted by exp(-distance), and the
       * weighted statistics (or smoothed histograms) of the target and source
       * values are used to map the original value. The smooth image and the
       * coarsest level are mapped using the average images.
       * @param original is the pyramid to transform
       * @param source is the corresponding source pyramid array
       * @param target is the corresponding target pyramid array
       * @param min lower bound of the histogram range
       * @param max upper bound of the histogram range
       * @param bins number of histogram bins
       * @param coefs quadratic coefficients giving the kernel width per level
       * @param weighted uses weighted mean and deviation instead of histograms
       * @return 1 */
   public int MRFTransform(Pyramid original, ArrayList<Pyramid> source, ArrayList<Pyramid>target, float min, float max, int bins, double[] coefs, boolean weighted) {
 /* offsets of the causal neighbourhood in a 5x5 window */
      int[] xpix = {-2,-1,0,1,2,  -2,-1,0,1,2,  -2,-1};
      // Twelve offsets: rows -2 and -1 in full, then the two pixels left of the centre on row 0.
      // Pixels are visited in raster order, so every in-bounds offset in horizontal[l] and
      // vertical[l] already holds a mapped value when the centre is reached. Offsets to the right
      // or below would read values not yet written at this level.
      int[] ypix = {-2,-2,-2,-2,-2,  -1,-1,-1,-1,-1,  0,0};
      int pixlen = 12;
      int  gausslen;
        /*calculate an array of gaussian values for probability */
      double[] gauss = new double[512]; /* set max value so as to be sure not to exceed this*/
      int i,j,k;
      // Both lists must be non-empty: with no targets or no sources, the weight loops below keep
      // weight at 0 and never exit. Every pyramid in them must match original's levels and band
      // sizes, because (x,y) and the causal offsets are read from them with this pyramid's bounds.
      int scount = source.size();
      int tcount = target.size();
      float[] inVertHist = new float[bins];
      float[] outVertHist = new float[bins];
      float[] inHorizHist = new float[bins];
      float[] outHorizHist = new float[bins];
      float[] inVertProb = new float[bins];
      float[] outVertProb = new float[bins];
      float[] inHorizProb = new float[bins];
      float[] outHorizProb = new float[bins];
      float step = (max-min)/bins;
      levels = original.levels;

      // Each neighbour vector holds at most 12 causal values, 9 parent values and one value per
      // coarser level, and that last count is below levels, so levels+pixlen+9 always fits.
      // Example: levels=5 and l=0 use 12+9+3 = 24 of 26 slots.
      float[] svx = new float[levels+pixlen+9];
      float[] svy = new float[levels+pixlen+9];
      float[] sux = new float[levels+pixlen+9];
      float[] suy = new float[levels+pixlen+9];
      float[] tvx = new float[levels+pixlen+9];
      float[] tvy = new float[levels+pixlen+9];
      float[] tux = new float[levels+pixlen+9];
      float[] tuy = new float[levels+pixlen+9];
      int[] mask = new int[(levels+pixlen+9)*2];

      horizontal = new FloatImage[levels];
      vertical = new FloatImage[levels];

      // The smooth image and the coarsest bands have no neighbourhood model. They are mapped with
      // transform from the mean of all source images to the mean of all target images, with k as
      // the running count.
      FloatImage s1 = new FloatImage();
      FloatImage s2 = new FloatImage();
      for (k = 0; k<scount; k++)
         s1.addToAverage(source.get(k).smooth,k);
      for (k = 0; k<tcount; k++)
         s2.addToAverage(target.get(k).smooth,k);

      smooth = new FloatImage();
      smooth.copy(original.smooth);
      smooth.transform(s1,s2,1.0f);
      for (k = 0; k<scount; k++)
         s1.addToAverage(source.get(k).horizontal[levels-1],k);
      for (k = 0; k<tcount; k++)
         s2.addToAverage(target.get(k).horizontal[levels-1],k);
      horizontal[levels-1] = new FloatImage();
      horizontal[levels-1].copy(original.horizontal[levels-1]);
      horizontal[levels-1].transform(s1,s2,1.0f);
      s1 = new FloatImage();
      s2 = new FloatImage();
      for (k = 0; k<scount; k++)
         s1.addToAverage(source.get(k).vertical[levels-1],k);
      for (k = 0; k<tcount; k++)
         s2.addToAverage(target.get(k).vertical[levels-1],k);
      vertical[levels-1] = new FloatImage();
      vertical[levels-1].copy(original.vertical[levels-1]);
      vertical[levels-1].transform(s1,s2,1.0f);

      Pyramid svar = new Pyramid();
      Pyramid tvar = new Pyramid();
      // Per-pixel variances of the source and target bands feed the kernel width below.
      svar.calculateVariance(source,scount);
      tvar.calculateVariance(target,tcount);
      // Coarse to fine, so level l+1 and the coarser levels of this pyramid are already final when
      // used as neighbourhood context. levels must be at least 1, since levels-1 indexes the
      // coarsest band above.
      for (int l = levels-2; l>=0; l--)  {
         horizontal[l] = new FloatImage();
         horizontal[l].setSize(original.horizontal[l].width,original.horizontal[l].height);
         vertical[l] = new FloatImage();
         // vertical[l] takes the horizontal band's dimensions, so both orientations at a level
         // must be the same size.
         vertical[l].setSize(original.horizontal[l].width,original.horizontal[l].height);
         // Kernel scale per level comes from a quadratic in l; for coefs {1, 0.5, 0} and l=2,
         // alpha = 0 + 1 + 1 = 2.
         double alpha = coefs[2]*l*l+coefs[1]*l+coefs[0];
         System.out.println("alpha["+l+"] = "+alpha);
         for (int y = 0; y<horizontal[l].height; y++)
            for (int x = 0; x<horizontal[l].width; x++)  {
/* CALCULATE PROBABILITY DISTRIBUTION KERNEL GIVEN THIS HORIZONTAL/VERTICAL COORD*/
/* COLLECT K VALUES FROM T TEXTURE*/
/* COMPUTE PROBABILITY FUNCTION*/
        /* collect neighbourhood values and variances at this level and coarser levels */
               double w2 = 0.0;/* summed variance of source */
               double w1 = 0.0;/* summed variance of target */
               int wcount = 0;
               int X,Y;
               j = 0;
               int p = 4; /* variable for dividing down larger image pixel coords*/
               // The loop leaves j at pixlen, so parent entries start at slot 12 and coarser-level
               // entries follow them.
               for (j=0; j<pixlen; j++) {
                  X = x+xpix[j];
                  Y = y+ypix[j];
                  // Offsets outside the band are skipped and their slots keep values from an
                  // earlier pixel. Every comparison loop below applies the same bounds test, so
                  // stale slots never enter a distance.
                  if (X >= 0 &&X<horizontal[l].width  &&Y >= 0 &&Y<horizontal[l].height ) {
                     tvx[j] = horizontal[l].get(X,Y);
                     tvy[j] = vertical[l].get(X,Y);
                     svx[j] = original.horizontal[l].get(X,Y);
                     svy[j] = original.vertical[l].get(X,Y);
                     w1 += tvar.horizontal[l].get(X,Y)+tvar.vertical[l].get(X,Y);
                     w2 += svar.horizontal[l].get(X,Y)+svar.vertical[l].get(X,Y);
                     wcount += 2;
                  }
               }
               if (l+1 <levels) {
                  for (int n=-1; n<2; n++)
                     for (int m=-1; m<2; m++) {
                        // Coordinates are mirrored at the edges without repeating the border
                        // pixel. With width 10, x/2+m = -1 maps to 1, and 10 maps to 20-10-2 = 8.
                        X = Math.abs(x/2+m)%(horizontal[l+1].width*2);
                        X = (X>=horizontal[l+1].width ? horizontal[l+1].width*2-X-2 : X);
                        Y = Math.abs(y/2+n)%(horizontal[l+1].height*2);
                        Y = (Y>=horizontal[l+1].height ? horizontal[l+1].height*2-Y-2 : Y);
                        tvx[j] = horizontal[l+1].get(X,Y);
                        tvy[j] = vertical[l+1].get(X,Y);
                        svx[j] = original.horizontal[l+1].get(X,Y);
                        svy[j] = original.vertical[l+1].get(X,Y);
                        w1 += tvar.horizontal[l+1].get(X,Y)+tvar.vertical[l+1].get(X,Y);
                        w2 += svar.horizontal[l+1].get(X,Y)+svar.vertical[l+1].get(X,Y);
                        wcount += 2;
                        j++;
                     }
               }
               // One pixel per coarser level: p starts at 4 for l+2 and doubles, so level l+3
               // reads (x/8, y/8).
               for (int lev = l+2; lev<levels; lev++) {
                  tvx[j] = horizontal[lev].get(x/p,y/p);
                  tvy[j] = vertical[lev].get(x/p,y/p);
                  svx[j] = original.horizontal[lev].get(x/p,y/p);
                  svy[j] = original.vertical[lev].get(x/p,y/p);
                  w1 += tvar.horizontal[lev].get(x/p,y/p)+tvar.vertical[lev].get(x/p,y/p);
                  w2 += svar.horizontal[lev].get(x/p,y/p)+svar.vertical[lev].get(x/p,y/p);
                  wcount += 2;
                  p *= 2;
                  j++;
               }
               // d is the neighbour dimension, two values per position. The kernel width W shrinks
               // slowly as N and d grow; for alpha=1, N=1 and d=4, W = (4/9)^(1/8), about 0.90.
               double d = wcount;
               double N = tcount;
               double W = alpha*Math.pow(4.0/(N*(2.0*d+1)),1.0/(d+4));
               w1 /= wcount;
               // w1 becomes 1/(2 W^2 times the mean variance), the precision applied to squared
               // distances. The floor of 0.01 caps it at 100.
               w1 *= W*W*2.0;
               if (w1<0.01) w1 = 0.01;
               w1 = 1.0/w1;

               d = wcount;
               N = scount;
               W = alpha*Math.pow(4.0/(N*(2.0*d+1)),1.0/(d+4));
               w2 /= wcount;
               w2 *= W*W*2.0;
               if (w2<0.01) w2 = 0.01;
               w2 = 1.0/w2;
               double P,Q;
               double inProb = 0;
               double weight = 0.0;
               double s,t;
               double minP = 0.0;
               double maxP = 1.0E+100;
               // The histograms are per pixel and must be cleared before each one.
               for (int z = 0; z<bins; z++) {
                  outHorizHist[z] = inHorizHist[z] = 0.0f;
                  outVertHist[z] = inVertHist[z] = 0.0f;
               }

/* do target calculations first*/
               double sxsum = 0.0;
               double sxsum2 = 0.0;
               double txsum = 0.0;
               double txsum2 = 0.0;
               double sysum = 0.0;
               double sysum2 = 0.0;
               double tysum = 0.0;
               double tysum2 = 0.0;
               double xsum = 0.0;
               double ysum = 0.0;
               // The first pass uses raw distances. If every exp(-P*w1) underflows and weight
               // stays below 1E-7, the next pass subtracts the smallest distance seen. That
               // distance is kept in maxP and moved to minP, so the nearest example gets exp(0) =
               // 1 and the loop ends. Example: distances 900 and 1000 with w1 = 1 give 0 and 0,
               // then 1 and exp(-100). Sums and histograms are not cleared between passes, but
               // everything the failed pass added totals under 1E-7.
               while (weight <1E-7) {
                  weight = 0.0;
                  for (k = 0; k<tcount; k++) {
                     p = 4;
                     P = 0.0;
                     for (j=0; j<pixlen; j++) {
                        X = x+xpix[j];
                        Y = y+ypix[j];
                        if (X >= 0 &&X<horizontal[l].width  &&Y >= 0 &&Y<horizontal[l].height ) {
                           tux[j] = target.get(k).horizontal[l].get(X,Y);
                           tuy[j] = target.get(k).vertical[l].get(X,Y);
                           double f = tux[j]-tvx[j];
                           double g = tuy[j]-tvy[j];
                           P += f*f+g*g;
                        }
                     }
                     if (l+1 <levels) {
                        for (int n=-1; n<2; n++)
                           for (int m=-1; m<2; m++) {
                              X = Math.abs(x/2+m)%(target.get(k).horizontal[l+1].width*2);
                              X = (X>=target.get(k).horizontal[l+1].width ?
                                      target.get(k).horizontal[l+1].width*2-X-2 : X);
                              Y = Math.abs(y/2+n)%(target.get(k).horizontal[l+1].height*2);
                              Y = (Y>=target.get(k).horizontal[l+1].height ?
                                      target.get(k).horizontal[l+1].height*2-Y-2 : Y);
                              tux[j] = target.get(k).horizontal[l+1].get(X,Y);
                              tuy[j] = target.get(k).vertical[l+1].get(X,Y);
                              double f = tux[j]-tvx[j];
                              double g = tuy[j]-tvy[j];
                              P += f*f+g*g;
                              j++;
                           }
                     }
                     for (int lev = l+2; lev<levels; lev++) {
                        tux[j] = target.get(k).horizontal[lev].get(x/p,y/p);
                        tuy[j] = target.get(k).vertical[lev].get(x/p,y/p);
                        p *= 2;
                        double f = tux[j]-tvx[j];
                        double g = tuy[j]-tvy[j];
                        P += f*f+g*g;
                        j++;
                     }
                     if (P<maxP) maxP = P;
                     P -= minP;
                     Q = Math.exp(-P*w1);
                     weight += Q;
                     // inHorizHist and inVertHist collect target values, and outHorizHist and
                     // outVertHist collect source values.
                     s = target.get(k).horizontal[l].get(x,y);
                     if (weighted) {
                        txsum += s*Q;
                        txsum2 += s*s*Q;
                     } else {
                        // The bin index truncates toward zero. Values must lie in [min, max): a
                        // value equal to max gives index bins, and one more than a step below min
                        // gives a negative index, and either throws. With min=-1, max=1 and
                        // bins=200, step is 0.01 and 0.005 falls in bin 100.
                        i = (int)((s-min)/step);
                        inHorizHist[i] += Q;
                     }
                     s = target.get(k).vertical[l].get(x,y);
                     if (weighted) {
                        tysum += s*Q;
                        tysum2 += s*s*Q;
                     } else {
                        i = (int)((s-min)/step);
                        inVertHist[i] += Q;
                     }
                  }
                  minP = maxP;
                  maxP = 1.0E+100;
               }
               if (weight < 1E-7)
                  System.out.print(".");
               if (weighted) {
                  txsum /= weight;
                  tysum /= weight;
                  txsum2 /= weight;
                  tysum2 /= weight;
                  txsum2 -= txsum*txsum;
                  tysum2 -= tysum*tysum;
                  // E[s^2] - E[s]^2 can come out slightly negative from rounding; abs keeps sqrt
                  // from returning NaN.
                  txsum2 = Math.sqrt(Math.abs(txsum2));
                  tysum2 = Math.sqrt(Math.abs(tysum2));
               } else {
                  gausslen = 0;
                  // Gaussian over bin offsets, centred at index 256 and indexed 256±i for i below
                  // 256, so 512 entries always fit. gausslen ends as the largest offset whose
                  // weight exceeds 1E-6, which bounds the convolution below.
                  for (i=0; i<256; i++) {
                     s = i*step;
                     double exp = Math.exp(-s*s*w1);
                     gauss[256-i] = gauss[256+i] = exp;
                     if (gauss[256+i]  > 1E-6) gausslen = i;
                  }
/* convolve with gaussian */
                  double s_total = 0;
                  double t_total = 0;
                  for (i=0; i<bins; i++) {
                     s = 0;
                     t = 0;
                     // Smooths the weighted histogram with that Gaussian; offsets that fall
                     // outside the histogram are skipped.
                     for (int m = 256-gausslen; m<=256+gausslen; m++) {
                        int M = i+m-256;
                        if (M >= 0&&M<bins) {
                           s += gauss[m]*inVertHist[M];
                           t += gauss[m]*inHorizHist[M];
                        }
                     }
            /* do sum*/
                     inVertProb[i] = (float)s;
                     inHorizProb[i] = (float)t;
                     s_total += s;
                     t_total += t;
                  }
                  /* compute normalized cumulative distribution */
                  for (i=0; i<bins; i++)
                     inVertProb[i] /= s_total;
                  for (i=1; i<bins; i++)
                     inVertProb[i] += inVertProb[i-1];
                  for (i=0; i<bins; i++)
                     inHorizProb[i] /= t_total;
                  for (i=1; i<bins; i++)
                     inHorizProb[i] += inHorizProb[i-1];
               }
/*  do source calculations second*/
               weight = 0.0;
               minP = 0.0;
               maxP = 1.0E+100;
               while (weight <1E-7) {
                  weight = 0.0;
                  for (k = 0; k<scount; k++) {
                     p = 4;
                     P = 0.0;
                     for (j=0; j<pixlen; j++) {
                        X = x+xpix[j];
                        Y = y+ypix[j];
                        if (X >= 0 &&X<horizontal[l].width  &&Y >= 0 &&Y<horizontal[l].height ) {
                           sux[j] = source.get(k).horizontal[l].get(X,Y);
                           suy[j] = source.get(k).vertical[l].get(X,Y);
                           double f = sux[j]-svx[j];
                           double g = suy[j]-svy[j];
                           P += f*f+g*g;
                        }
                     }
                     if (l+1 <levels) {
                        for (int n=-1; n<2; n++)
                           for (int m=-1; m<2; m++) {
                              X = Math.abs(x/2+m)%(source.get(k).horizontal[l+1].width*2);
                              X = (X>=source.get(k).horizontal[l+1].width ?
                                      source.get(k).horizontal[l+1].width*2-X-2 : X);
                              Y = Math.abs(y/2+n)%(source.get(k).horizontal[l+1].height*2);
                              Y = (Y>=source.get(k).horizontal[l+1].height ?
                                      source.get(k).horizontal[l+1].height*2-Y-2 : Y);
                              sux[j] = source.get(k).horizontal[l+1].get(X,Y);
                              suy[j] = source.get(k).vertical[l+1].get(X,Y);
                              double f = sux[j]-svx[j];
                              double g = suy[j]-svy[j];
                              P += f*f+g*g;
                              j++;
                           }
                     }
                     for (int lev = l+2; lev<levels; lev++) {
                        sux[j] = source.get(k).horizontal[lev].get(x/p,y/p);
                        suy[j] = source.get(k).vertical[lev].get(x/p,y/p);
                        p *= 2;
                        double f = sux[j]-svx[j];
                        double g = suy[j]-svy[j];
                        P += f*f+g*g;
                        j++;
                     }
                     if (P<maxP) maxP = P;
                     P -= minP;
                     Q = Math.exp(-P*w2);
                     weight += Q;
                     s = source.get(k).horizontal[l].get(x,y);
                     if (weighted) {
                        sxsum += s*Q;
                        sxsum2 += s*s*Q;
                     } else {
                        i = (int)((s-min)/step);
                        outHorizHist[i] += Q;
                     }
                     s = source.get(k).vertical[l].get(x,y);
                     if (weighted) {
                        sysum += s*Q;
                        sysum2 += s*s*Q;
                     } else {
                        i = (int)((s-min)/step);
                        outVertHist[i] += Q;
                     }
                  }
                  minP = maxP;
                  maxP = 1.0E+100;
               }
               if (weight < 1E-7)
                  System.out.print(".");
               if (weighted) {
                  sxsum /= weight;
                  sysum /= weight;
                  sxsum2 /= weight;
                  sysum2 /= weight;
                  sxsum2 -= sxsum*sxsum;
                  sysum2 -= sysum*sysum;
                  sxsum2 = Math.sqrt(Math.abs(sxsum2));
                  sysum2 = Math.sqrt(Math.abs(sysum2));
                  // A near-zero source spread would blow up the ratio, so the deviation is then
                  // left unscaled.
                  if (sxsum2 > 1E-7)
                     Q = txsum2/sxsum2;
                  else
                     Q = 1.0;
                  xsum = (original.horizontal[l].get(x,y)-sxsum)*Q;
                  // The result is clamped to within two target deviations of the target mean.
                  // Example: original 0.9, source mean 0.1 and deviation 0.2, target mean 0 and
                  // deviation 0.1 give (0.9-0.1)*0.5 = 0.4, clamped to 0.2.
                  if (xsum > 2.0*txsum2)
                     xsum = 2.0*txsum2;
                  else if (xsum < -2.0*txsum2)
                     xsum = -2.0*txsum2;
                  xsum += txsum;
                  horizontal[l].set(x,y,(float)xsum);
                  if (sysum2 > 1E-7)
                     Q = tysum2/sysum2;
                  else
                     Q = 1.0;
                  ysum = (original.vertical[l].get(x,y)-sysum)*Q;
                  if (ysum > 2.0*tysum2)
                     ysum = 2.0*tysum2;
                  else if (ysum < -2.0*tysum2)
                     ysum = -2.0*tysum2;
                  ysum += tysum;
                  vertical[l].set(x,y,(float)ysum);
               } else {
                  gausslen = 0;
                  for (i=0; i<256; i++) {
                     s = i*step;
                     double exp = Math.exp(-s*s*w2);
                     gauss[256-i] = gauss[256+i] = exp;
                     if (gauss[256+i]  > 1E-6) gausslen = i;
                  }
      /* convolve with gaussian */
                  double s_total = 0;
                  double t_total = 0;
                  for (i=0; i<bins; i++) {
                     s = 0;
                     t = 0;
                     for (int m = 256-gausslen; m<=256+gausslen; m++) {
                        int M = i+m-256;
                        if (M >= 0&&M<bins) {
                           s += gauss[m]*outVertHist[M];
                           t += gauss[m]*outHorizHist[M];
                        }
                     }
            /* do sum*/
                     outVertProb[i] = (float)s;
                     outHorizProb[i] = (float)t;
                     s_total += s;
                     t_total += t;
                  }
            /* compute normalized cumulative distribution */
                  for (i=0; i<bins; i++)
                     outVertProb[i] /= s_total;
                  for (i=1; i<bins; i++)
                     outVertProb[i] += outVertProb[i-1];
                  for (i=0; i<bins; i++)
                     outHorizProb[i] /= t_total;
                  for (i=1; i<bins; i++)
                     outHorizProb[i] += outHorizProb[i-1];
         /* iterate through bins to find mapped color */
                  double value = 0;
         /* get input probability for input band */
                  int inIndex = (int)((original.vertical[l].get(x,y)-min)/step+0.5);
                  // The source CDF is read at the nearest bin of the original value, clamped into
                  // range rather than failing.
                  inIndex = (inIndex<0 ?  0 : (inIndex>=bins ? bins-1 : inIndex));
                  inProb = outVertProb[inIndex];
         /*scan for index in output probability histogram*/
                  for (i=0; i<inVertProb.length  &&inVertProb[i]<inProb; i++);
                  // i is the first bin where the target CDF reaches the source probability. If
                  // none does, i is bins and the value becomes max. This maps the original value
                  // from the source distribution onto the target one.
                  value = i*step+min;
                  vertical[l].set(x,y,(float)value);
                  inIndex = (int)((original.horizontal[l].get(x,y)-min)/step+0.5);
                  inIndex = (inIndex<0 ?  0 : (inIndex>=bins ? bins-1 : inIndex));
                  inProb = outHorizProb[inIndex];
                  for (i=0; i<inHorizProb.length  &&inHorizProb[i]<inProb; i++);
                  value = i*step+min;
                  horizontal[l].set(x,y,(float)value);
               }
            }
      }
      return 1;
   }
   /** read pyramid from a file, allocating its FloatImages */
   public boolean read(String fname) throws FileNotFoundException, IOException{
      DataInputStream in = new DataInputStream(new FileInputStream(fname));
      try {
      byte[] bytes = new byte[4];

      in.readFully(bytes,0,4);
      // File layout: a 4-byte level count, then each level's horizontal and vertical band, then
      // smooth.
      levels = FloatImage.bytesToInt(bytes,0);
      horizontal=new FloatImage[levels];
      vertical=new FloatImage[levels];
      for (int i=0; i<levels; i++) {
         horizontal[i] = new FloatImage();
         horizontal[i].read(in);
         vertical[i] = new FloatImage();
         vertical[i].read(in);
      }
      smooth = new FloatImage();
      smooth.read(in);
      } finally {
         in.close();
      }
      return true;
   }
   /** write pyramid to file */
   public boolean write(File f) throws FileNotFoundException, IOException{
      DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
      try {
      byte[] bytes = new byte[4];

      // Same order as read; changing either one breaks the other.
      FloatImage.intToBytes(levels,bytes,0);
      out.write(bytes);
      for (int i=0; i<levels; i++) {
         horizontal[i].write(out);
         vertical[i].write(out);
      }
      smooth.write(out);
      } finally {
         out.close();
      }
      return true;
   }
   /** calculate the dot product of two pyramids. The dp is weighted
        normalized by the current width of the image, so the current image
        should be the largest given image. This puts each band's calulated value
        on a "per pixel" basis */
   public double dotProduct(Pyramid pyr) {
      if (levels != pyr.levels) return 0.0;
      double levpix;  // normalized pixel count
      double dp = 0.0;
      // The top band must exist, so levels must be at least 1. A level mismatch returns 0.0, the
      // same as a true zero product.
      int pixels = (this.horizontal[0].width)*(this.horizontal[0].height);
      for (int i=0; i<levels; i++) {
	 // Each band is weighted by the number of top-level pixels it covers: a 64x64 top band and a
	 // 16x16 band give 4096/256 = 16.
	 levpix = (double)pixels/(this.horizontal[i].width*this.horizontal[i].height);
	 dp += levpix*this.horizontal[i].dotProduct(pyr.horizontal[i]);
         dp += levpix*this.vertical[i].dotProduct(pyr.vertical[i]);
      }
      return dp;
   }
   /** calculate the dot product of two pyramids, along with a specified
      * mask image. The dp is weighted normalized by the current width of the image,
      * so the current image should be the largest given image. This puts each band's
      * calulated value on a "per pixel" basis */
   public double dotProduct(Pyramid pyr, FloatImage mask) {
      if (levels != pyr.levels) return 0.0;
      FloatImage scaledMask;
      double levpix;  // normalized pixel count
      double dp = 0.0;
      int pixels = (this.horizontal[0].width)*(this.horizontal[0].height);

      for (int i=0; i<levels; i++) {
         // The mask is resized to each band, so one full-size mask serves all levels.
         scaledMask = mask.resize(horizontal[i].width,horizontal[i].height);
	 levpix = (double)pixels/(this.horizontal[i].width*this.horizontal[i].height);
	 dp += levpix*this.horizontal[i].dotProduct(pyr.horizontal[i], scaledMask);
	 dp += levpix*this.vertical[i].dotProduct(pyr.vertical[i], scaledMask);
      }
      return dp;
   }
   /** normalize images in pyramid by given factor */
   public void scale(float dp){
      for (int i=0; i<levels; i++) {
         horizontal[i].scale(dp);
         vertical[i].scale(dp);
      }
   }
   /** Add images in pyramid to those in given factor
    * @param pyr is the pyramid to add to current
    * @param applyToSmooth determines whether to apply to the smooth image as well */
   public void add (Pyramid pyr, boolean applyToSmooth) {
      for (int i=0; i<levels; i++) {
         horizontal[i].add(pyr.horizontal[i]);
         vertical[i].add(pyr.vertical[i]);
      }
      if(applyToSmooth){
         // Skipped when this pyramid has no smooth image.
         if(smooth != null) smooth.add(pyr.smooth);
      }
   }
   /** add FloatImage to specified level */
   public void add (FloatImage image, int level) {
      // Level 0 is rejected along with out-of-range levels, so only levels 1 to levels-1 change.
      if(level <=0 ||level>=levels) return;
      horizontal[level].add(image);
     vertical[level].add(image);
   }
   /** subtract images in pyramid to those in given factor
       @param pyr is the pyramid to subtract from current
       @param applyToSmooth determines whether to apply to the smooth image as well */
   public void subtract (Pyramid pyr,boolean applyToSmooth) {
      for (int i=0; i<levels; i++) {
         horizontal[i].subtract(pyr.horizontal[i]);
         vertical[i].subtract(pyr.vertical[i]);
      }
      if(applyToSmooth){
         if(smooth != null) smooth.subtract(pyr.smooth);
      }
   }
   /** subtract FloatImage to specified level */
   public void subtract (FloatImage image, int level) {
      // As in add: only levels 1 to levels-1 change.
      if(level <=0 ||level>=levels) return;
      horizontal[level].subtract(image);
     vertical[level].subtract(image);
   }
static public Image  readPPM(String filename) {
   Image newImg = null;
   try {
	FileInputStream  fis = new FileInputStream(filename);
	try {
	DataInputStream dis = new DataInputStream((fis));
        StreamTokenizer st = new StreamTokenizer(dis);
        st.commentChar('#');

      // read in identifying string "P6"
      st.nextToken();
   	if(st.sval.compareToIgnoreCase("P6") != 0) return null;
      // width, height, and intensity maximums
      st.nextToken();
      int width = (int)st.nval;
      st.nextToken();
      int height = (int)st.nval;
      st.nextToken();
      int depth = (int)st.nval;

      byte[] bytes = new byte[3*width*height];
      // StreamTokenizer on an InputStream reads one byte at a time and stops one byte after the
      // last number, consuming the single whitespace byte after the maximum. The raw read
      // therefore starts at the first pixel byte.
      dis.read(bytes);


      int[] pix = new int[width*height];
      int[] bpix =  new int[width*height*3];
      for(int i=0; i<width*height*3; i++){
         // Java bytes are signed, so -1 becomes 255.
         if(bytes[i] >= 0) bpix[i] = bytes[i];
         else bpix[i] = (256+bytes[i]); // convert signed to unsigned
      }
      for (int i=0; i < width*height; i++) {
         // Three bytes per pixel in R, G, B order. getRGB packs them as opaque ARGB, matching
         // ColorModel.getRGBdefault.
         Color c = new Color(bpix[i*3],bpix[i*3+1],bpix[i*3+2]);
         pix[i] = c.getRGB();
      }

     Toolkit tk = Toolkit.getDefaultToolkit();
     newImg = tk.createImage(new MemoryImageSource(width, height, ColorModel.getRGBdefault(),pix , 0, width));
	} finally {
	   fis.close();
	}
   }
   catch(IOException e){
      System.out.println(e);
      return null;
   }
   return newImg;
}
// tests average filter
    public static void main(String[] args)throws FileNotFoundException, IOException{
    Image img = readPPM("av_all_texture.ppm");
    FloatImage Y = new FloatImage();
    FloatImage U = new FloatImage();
    FloatImage V = new FloatImage();
    FloatImage.convertImageYUV(img,Y,U,V,null);

    Pyramid pyr = new Pyramid();
    // H1 sums to 1 and G's alternating coefficients sum to 0, so G gives zero on a flat region.
    // Each filter's first argument pairs with 2*arg+1 coefficients: 2 with 5, 3 with 7, 4 with 9,
    // 5 with 11.
    float hvals[] = {0.0625f, 0.25f, 0.375f,   0.25f,  0.0625f};
    Filter H1 = new Filter(2,hvals);
    float gvals[] = {.0625f, -.25f, 0.375f, -.25f, .0625f};
    Filter G = new Filter(2,gvals);
    float l1vals[] ={.0625f, .5f, 1.375f, .5f, .0625f};
    Filter L1 = new Filter(2, l1vals);
    float l2vals[] ={.0625f, .5f, 1.6875f, 3.0f, 1.6875f, .5f, .0625f};
    Filter L2 = new Filter(3,l2vals);
    float k1vals[] ={-.0078125f, -.03125f, 0.03125f, 0.28125f, 1.453125f, 0.28125f, 0.03125f, -0.03125f, -.0078125f};
    Filter K1 = new Filter(4, k1vals);
    float k2vals[] ={-.0078125f, -.03125f, -.0078125f, 0.125f, 0.265625f, 1.3125f, 0.265625f, 0.125f, -.0078125f, -.03125f, -.0078125f};
    Filter K2 = new Filter(5, k2vals);

    float h2vals[] =  {-.125f, -.125f, .625f, 1.25f, .625f, -.125f, -.125f};
    Filter H2 = new Filter(3, h2vals);
    pyr.setImage(Y);
    Pyramid magPyr = new Pyramid();
    magPyr.read("PCW\\Average.pyr");
    // The stored pyramid's level count sets the build depth, so adaptAverage's level check passes.
    pyr.build_pyramid(H1,G,magPyr.levels);
    pyr.adaptAverage(magPyr,false);
    pyr.collapse_pyramid(H2,L1,K1,L2,K2,-1);

    Image bimg = FloatImage.convertToImageYUV(pyr.smooth,U,V);
        try (FileOutputStream out = new FileOutputStream("output.jpg")) {
            ImageToJpeg.writeJpeg(bimg, out, img.getWidth(null), img.getHeight(null));
        } catch (IOException e) {
            System.out.println(e);
        }

}

}
