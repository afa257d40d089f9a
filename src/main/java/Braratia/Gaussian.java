package Braratia;

import java.util.Random;
import java.util.Vector;

/**
 *   Models a multidimensional gaussian distribution
 */
public class Gaussian extends BigMat
{
   /**
    * The matrix part of this object and diag are both written by jacobi. eigenAnalysis projects
    * onto the columns, and diag[j] is the value paired with column j. After an inverting build,
    * diag holds reciprocals.
    */
   double[] diag; // diagonal terms from eigen analysis
   int dim; // number of dimensions
   double[] mean; // mean vector

   /**
    * mean and diag stay null, so setSize or read must run before any other method.
    */
   public Gaussian ()
   {
      diag = null;
      mean = null;
      dim = 0;
   }

   // Gaussian constructor
   public Gaussian (int dim)
   {
      super (dim, dim);
      this.dim = dim;
      diag = new double[dim];
      mean = new double[dim];
   }
   
   /**
    * Reallocates mean and diag at the new size and drops their old values. read relies on this
    * before it parses.
    */
   public void setSize (int dim) throws BigMatException
   {
      super.setSize (dim, dim);
      this.dim = dim;
      diag = new double[dim];
      mean = new double[dim];
   }

   /**
    Initialize with given covariance
   */
   public Gaussian (double[] mean, BigMat covar, boolean invert)
   {
      super (mean.length, mean.length);
      copy (covar);
      // The caller's array is kept by reference, so later changes to it show through getMean and
      // every computation.
      this.mean = mean;
      dim = mean.length;
      diag = new double[dim];
      int its[] = { 0 };
      boolean ok = true;
      // A failed decomposition only prints a message. The object is still built from whatever
      // jacobi left behind.
      ok = covar.jacobi (diag, this, its);
      if (ok == false)
         System.out.println("Problem caculating jacobi in Gaussian constructor");
      // Eigenvalues become reciprocals, so the object describes the inverse matrix. Values at or
      // below 1e-30 become 0 rather than overflowing, which gives a pseudo-inverse.
      if (invert)
      {
         for (int i = 0; i < dim; i++)
         {
            if (diag[i] > 1.0e-30)
               diag[i] = 1 / diag[i];
            else
               diag[i] = 0.0;
         }
      }
   }

   /**
    Build m.d. gaussian from samples
    returns true on success
   */
   public boolean build (Vector samples)
   {
      double count;

      BigMat tmp = new BigMat (dim, dim);
      // One sample has no spread and would make count - 1 zero. A fixed variance of 40 on every
      // diagonal entry is used instead.
      if (samples.size () == 1)
      { // small hack to add some diagonal stuff
         for (int i = 0; i < dim; i++)
            tmp.put (i, i, 20. + 20.);
         int its[] =
         {
            0
         };
         boolean ok = true;
         ok = tmp.jacobi (diag, this, its);
         count = 1;
         double[] sample = (double[]) samples.elementAt (0);
         if (sample.length != dim)
            return false;
         for (int j = 0; j < dim; j++)
            mean[j] = sample[j];

         return ok;
      }

      // An empty Vector throws here, because elementAt(0) is out of range.
      double[] sample = (double[]) samples.elementAt (0);
      count = 0;
      for (int j = 0; j < sample.length; j++)
         mean[j] = 0.0;
      // A wrong-length sample returns false and leaves mean partly summed.
      for (int i = 0; i < samples.size (); i++)
      {
         sample = (double[]) samples.elementAt (i);
         if (sample.length != dim)
            return false;
         for (int j = 0; j < sample.length; j++)
         {
            mean[j] += sample[j];
            for (int k = 0; k < sample.length; k++)
               tmp.put (j, k, (tmp.get (j, k) + sample[j] * sample[k]));
         }
         count += 1.0;
      }

      for (int j = 0; j < dim; j++)
         mean[j] /= count;

      // This is the unbiased covariance (sum x x^T - n m m^T)/(n-1). For 1D samples 1 and 3: sum
      // of squares 10, mean 2, so (10 - 2*2*2)/1 = 2.
      for (int j = 0; j < dim; j++)
         for (int k = 0; k < dim; k++)
            tmp.put (j, k, (tmp.get (j, k) - (count * mean[j] * mean[k])) / (count - 1.0));
      int its[] =
      {
         0
      };
      boolean ok = true;
      // The result is true once every sample had length dim, whatever jacobi reports.
      ok = tmp.jacobi (diag, this, its);
      return true;
   }
   
  /**
    Build m.d. gaussian from samples, give each sample
    an additional error for higher dimensional samples
    returns true on success
   */
   public boolean build (Vector samples, BigMat dist)
   {
      double count;

      BigMat tmp = new BigMat (dim, dim);
      if (samples.size () == 1)
      { // use error estimates as covariance
         // With one sample the covariance is dist/20, so dist must be at least dim x dim.
         for(int i = 0; i < dim; i++)
            for(int j = 0; j < dim; j++)
               tmp.put (i, j, dist.get (i, j) / 20.0);
         int its[] =
         {
            0
         };
         boolean ok = true;
         ok = tmp.jacobi (diag, this, its);
         count = 1;
         double[] sample = (double[]) samples.elementAt (0);
         if (sample.length != dim)
            return false;
         for (int j = 0; j < dim; j++)
            mean[j] = sample[j];

         return ok;
      }

      // otherwise, build from samples
      double[] sample = (double[]) samples.elementAt (0);
      // Same estimate as build(Vector) from here on.
      count = 0;
        
      for (int j = 0; j < sample.length; j++)
         mean[j] = 0.0;
      for (int i = 0; i < samples.size (); i++)
      {
         sample = (double[]) samples.elementAt (i);
         if (sample.length != dim)
            return false;
         for (int j = 0; j < sample.length; j++)
         {
            mean[j] += sample[j];
            for (int k = 0; k < sample.length; k++)
               tmp.put (j, k, (tmp.get (j, k) + sample[j] * sample[k]));
         }
         count += 1.0;
      }

      for (int j = 0; j < dim; j++)
         mean[j] /= count;

      for (int j = 0; j < dim; j++)
         for (int k = 0; k < dim; k++)
         {
            tmp.put (j, k, (tmp.get (j, k) - (count * mean[j] * mean[k])) / (count - 1.0));
         }
      int its[] =
      {
         0
      };
      boolean ok = true;
      ok = tmp.jacobi (diag, this, its);
      return true;
   }
   /**
    Build m.d. gaussian from weighted samples
    returns weight of overall gaussian (= count)
    index is column of sampleWeights to use as weight.
    WARNING: samples and sampleWeights must be the same length
    Does not check for failure
   */
   public double build (Vector samples, Vector sampleWeights, int index)
   {
      // The weight of sample i is sampleWeights row i, column index. Rows pair with samples by
      // position.
      double count = 0;

      BigMat tmp = new BigMat (dim, dim);

      for (int j = 0; j < dim; j++)
         mean[j] = 0.0;
      
      for (int i = 0; i < samples.size (); i++)
      {
         double[] sample = (double[]) samples.elementAt (i);
         double[] sampleW = (double[]) sampleWeights.elementAt (i);
         double s2 = sampleW[index]; // s2 = s * s
         s2 *= s2;
         if (sample.length != dim)
         {
            System.out.println("sample wrong length in Gaussian build");
            return 0;
         }
         for (int j = 0; j < sample.length; j++)
         {
            mean[j] += sample[j] * sampleW[index];
            for (int k = 0; k < sample.length; k++)
               tmp.put (j, k, (tmp.get (j, k) + (sample[j] * sample[k] * sampleW[index])));
         }
         // count is the total weight, and it is returned.
         count += sampleW[index];
      }
      // A total weight of zero gives NaN or infinite mean and covariance.
      for (int j = 0; j < dim; j++)
         mean[j] /= count;
      // The biased weighted covariance E_w[x x^T] - m m^T is divided by the total weight, not by
      // weight - 1. Weights 1 and 1 on samples 1 and 3 give 5 - 4 = 1, not 2.
      for (int j = 0; j < dim; j++)
         for (int k = 0; k < dim; k++)
            tmp.put (j, k, (tmp.get (j, k) / count) - mean[j] * mean[k]);
      int its[] =
      {
         0
      };
      boolean ok = true;
      ok = tmp.jacobi (diag, this, its);

      return count;
   }

   /**
    * Rebuilds a matrix from the eigenvectors and diag. With invert, each eigenvalue is swapped for
    * its reciprocal and tiny ones for 0.
    */
   public BigMat getCovar (boolean invert) throws BigMatException
   {
      BigMat covar = new BigMat (dim, dim);
      for (int i = 0; i < dim; i++)
      {
         double w;
         if (invert)
         {
            if (diag[i] > 1.0e-30)
               w = 1.0 / diag[i];
            else
               w = 0.0;
         }
         else
            w = diag[i];
         for (int j = 0; j < dim; j++)
            covar.put (i, j, get (j, i) * w);
      }
      covar = covar.multiply (this);
      return covar;
   }

   /**
    * These return the live arrays, so writing to them changes this Gaussian.
    */
   public double[] getMean ()
   {
      return mean;
   }
   public double[] getDiag ()
   {
      return diag;
   }

   /**
    * subtracts means from the given sample and transfroms
    * to eigenspace (i.e., aligned in directions of maximum variance) It
    * makes use of the diagonalized covariance matrix (this)
    */
   public double[] eigenAnalysis (double[] sample)
   {
      // A length mismatch returns null instead of throwing.
      if (sample.length != mean.length)
         return null;

      double[] s = new double[sample.length];
      double[] r = new double[sample.length];

      for (int i = 0; i < sample.length; i++)
         s[i] = sample[i] - mean[i];

      // r[j] is the centered sample projected onto column j.
      for (int j = 0; j < dim; j++)
      {
         double sum = 0.0;
         for (int i = 0; i < dim; i++)
            sum += s[i] * get (i, j);
         r[j] = sum;
      }
      return r;
   }

   /**
    * Perform inverse transformation from eigenspace
    */
   public double[] eigenSynthesis (double[] sample)
   {
      if (sample.length != mean.length)
         return null;

      double[] r = new double[sample.length];

      // Multiplies by the column basis, which undoes eigenAnalysis when those columns are
      // orthonormal, then adds the mean back.
      for (int j = 0; j < dim; j++)
      {
         double sum = 0.0;
         for (int i = 0; i < dim; i++)
            sum += sample[i] *get (j, i);
         r[j] = sum;
      }
      for (int i = 0; i < r.length; i++)
         r[i] += mean[i];

      return r;
   }

   /**
    * returns the squared euclidean distance from x to gaussian mean
    */
   public double squaredMeanDistance (double[] sample)
   {
      // There is no length check. A shorter sample throws, and extra entries are ignored.
      double prob = 0.0;
      for (int i = 0; i < dim; i++)
         prob += (sample[i] - mean[i])*(sample[i] - mean[i]);
      return prob;
   }

   /**
    * returns the probability of occurance of a sample x based upon an
    * eigendecomposed gaussian distribution
    */
   public double probability (double[] sample) 
      throws BigMatException
   {
      // -1 marks a length mismatch; it is not a probability.
      if (sample.length != dim)
         return -1.0;

      double prob, sum, mag;
      int k;

      double[] tmp = new double[dim]; // for temporary values
      for (int i = 0; i < dim; i++)
         tmp[i] = (sample[i] - mean[i]);

      tmp = multiply(tmp);
      sum = 0;
      mag = 1.;
      k = 0;
      // Components whose eigenvalue is at or below 1e-4 (a float literal) are dropped from both
      // the exponent and the normalizer, and k counts the rest. With diag {4, 1, 0}, k = 2 and mag
      // = 4, so at the mean prob = 1/(2π·2) ≈ 0.0796.
      for (int i = 0; i < dim; i++)
         if (diag[i] > 1.e-4f)
         {
            sum += tmp[i] * tmp[i] / diag[i];
            mag *= diag[i];
            k++;
         }

      // eigenvalues below threshold are left out
      prob = Math.exp(-sum/2.) / (Math.pow( 2.*Math.PI, k/2.) * Math.sqrt(mag));
      // A density can exceed 1 when eigenvalues are small. The value is still returned after
      // printing.
      if (prob > 1.0)
         System.out.println("Error, prob>1, prob = "+prob);
      return prob;

   }

   /**
    multidim T-squared test for equality of mean
    results returned are the probability -- the larger the more likely the hypothesis is the same
    */
   public double T_squared (Gaussian g, double weight1, double weight2)
                         throws BigMatException
   {
                        
      // create pooled covariance matrix as weighted some of covariance matricies
      BigMat C = getCovar(false);
      BigMat D = g.getCovar(false);
      C.multiply(weight1);
      D.multiply(weight2);
      C.add(D);
      C.multiply(1./(weight1+weight2));
      // The pooled covariance weights each covariance by its sample weight and divides by the
      // total.
      double weight = weight1 + weight2;

      // create mean shift vector -- x1bar-x2bar
      double[] meanShift = new double[mean.length];
      for(int i = 0; i < mean.length; i++)
         meanShift[i] = mean[i] - g.mean[i];

      // Now, create gaussian which can produce C inverse
      double[] newMean = new double[mean.length];
      // This zero-mean Gaussian exists only to decompose the pooled C, so getCovar(true) yields
      // its pseudo-inverse.
      Gaussian Cgauss = new Gaussian (newMean, C, false);
      C = Cgauss.getCovar(true);

      // Multiply by the inverse pooled covariance
      double[] meanTran = C.multiply( meanShift);

      // multiply result be transpose of meanShift to get Hotelling's T
      double dp = 0;
      for(int i = 0; i < meanShift.length; i++)
         dp += meanShift[i]*meanTran[i];
      // T2 = n1·n2/(n1+n2) · d^T C^-1 d, where d is the mean shift.
      double T2 = dp * weight1 * weight2 / (weight1 + weight2);

      // Now, produce F statistic
      double DF = weight1 + weight2 - width - 1;
      // width, the column count of this matrix, serves as the dimension p, and DF = n1 + n2 - p -
      // 1. With weights 10 and 12 and width 3: DF = 18, SN3 = 18/(20·3) = 0.3, F = 0.3·T2.
      double SN3 = DF / ((weight1 + weight2 - 2.0) * width);
      double F = SN3 * T2;
      // finally, return probability
      double p = Numerical.betai( (float)( 0.5 * DF), (float)( 0.5 * width), (float)( DF / (DF + width*F)));

      // A larger p means the means fit being equal. The betai arguments are cast to float, so the
      // precision is single.
      return p;
   }

   public double[] getRandomSample (Random rand)
   {
      double[] tmp = new double[dim];
      for (int i = 0; i < dim; i++)
      {
         // Eigenvalues below 1e-4 are zeroed in diag itself, which changes this Gaussian for good.
         // Samples then have no spread along those directions.
         if (diag[i] < 1.0e-4)
            diag[i] = 0.0;
         tmp [i] = rand.nextGaussian() * Math.sqrt( diag[i]);
      }
      tmp = multiplyTranspose (tmp);
      for (int i = 0; i < dim; i++)
         tmp[i] += mean[i];
      return tmp;
   }
   
   /**
    * create newly dimensioned gaussian from slice of larger one -- that is, from a larger on
    * extract sample points having a predefined value in some of coordinates.  Inputs are
    * specifed with the first sample.length components contain the predefined constants.
    * Currently handles the simplest case, where the constants have indexes < the length of the sample array
    * That is, the features to be conditioned on should be at the start of the gaussian vector.
    * Also, does not perform singularity exception checks!!
    */
   public Gaussian slice (double[] sample, double[] weight)
                  throws BigMatException
   {
      // The fixed coordinates are the first sample.length entries, so sample.length must be below
      // dim.
      int fixed = sample.length;
      // Split the inverted covariance into blocks
      BigMat inverse = getCovar (true); // inverted covariance
      // These are blocks of the inverted covariance: Cxx is fixed×fixed, Cxy is fixed rows by
      // remaining columns, and Cyy is remaining×remaining.
      BigMat Cxx = inverse.subMat (0, fixed, 0, fixed);
      BigMat Cxy = inverse.subMat (0, fixed, fixed, dim);
      BigMat Cyy = inverse.subMat (fixed, dim, fixed, dim);

      // Cyy may be singular, so perform svd, and if any of the sv are
      // below threshold, set their values to zero in calculating the inverse
      BigMat Czz = Cyy.copy ();
      BigMat V = new BigMat (Cyy.getWidth (), Cyy.getHeight ());
      double[] wdiag = new double[Cyy.getWidth ()];
      // Only the copy Czz is decomposed. Cyy stays intact for the new Gaussian and the weight.
      Czz.svdcmp (V, wdiag);

      // negative sample
      double[] negSamp = new double[sample.length];
      double[] sampMean = new double[sample.length];
      for (int i = 0; i < sample.length; i++)
      {
         negSamp[i] = (mean[i] - sample[i]);
         sampMean[i] = sample[i] - mean[i]; // negative of above
      }

      // compute mean as
      // yBar = Cyy^-1 * Cxy * (xBar - sample) + mean of remaining dimensions
      double[] newMean = new double[dim - fixed];
      // The conditional mean is mean_y + Cyy^-1·Cxy·(mean_x - x), solved through the
      // decomposition.
      double[] b = Cxy.multiply (negSamp);
      Czz.svbksb (wdiag, V, b, newMean, 1e-4);

      for (int i = 0; i < newMean.length; i++)
         newMean[i] += mean[i + fixed];

      // Passing the inverted-covariance block with invert true makes diag hold the eigenvalues of
      // Cyy^-1, the conditional covariance.
      Gaussian newGauss = new Gaussian (newMean, Cyy, true);

      // weight is an output array and only weight[0] is written. null skips this work.
      if (weight != null)
      {
         int i;
         double A = 1;
         for (i = 0; i < diag.length; i++)
            A *= diag[i];
         // A and B are normalizers from the product of diag entries, like probability's but
         // without its threshold.
         A = 1. / (Math.pow( 2 * Math.PI, diag.length / 2.) * Math.sqrt (A));
         double B = 1;
         for (i = 0; i < newGauss.diag.length; i++)
            B *= newGauss.diag[i];
         B = 1. / (Math.pow( 2 * Math.PI, newGauss.diag.length / 2.) * Math.sqrt( B));

         double[] meanz = new double[newMean.length];
         for (i = 0; i < meanz.length; i++)
            meanz[i] = newMean[i] - mean[i + fixed];
         double[] tmp = Cxx.multiply (sampMean);
         double wgt = 0;
         for (i = 0; i < sample.length; i++)
            wgt += tmp[i] * sampMean[i];
         tmp = Cyy.multiply (meanz);
         for (i = 0; i < tmp.length; i++)
            wgt -= tmp[i] * meanz[i];
         double C = Math.exp ( -wgt / 2.0);
         // weight[0] is A·C/B. C is the exponent of the difference of the two quadratic forms.
         weight[0] = A * C / B;
      }

      return newGauss;
   }

   
  /**
    * Method for creating 1D gaussian based on line.
    * start and direction represent a D dimensional parametric line in the form x = start+direction*t.
    * The returned vector is for 1D gaussian:  (mean variance)
    */
   
   public double[] slice1d (double[] start, double[] direction)
   {
      double dtCp[] = new double[start.length];
      for(int i = 0; i < start.length; i++)
         dtCp[i] = start[i] - mean[i];
      
      dtCp = multiply (dtCp);
      double[] dtDd = multiply (direction); // direction in eigenbasis of the covariance
   
      double m = 0;
      double ss = 0;
      int k = 0;

      for(int i= 0;i < dim; i++)
         if(diag[i] > 1.e-4f)
         {
            m  += dtCp[i] * dtDd[i] / diag[i];
            ss +=  dtDd[i] * dtDd[i] / diag[i];
            k++;
         }

      // ss is the variance along the line, m the mean
      ss = 1.0/ss;
      m = -ss * m;

      double result[] = {m, ss};
      return result;
   }



   @Override
   public void display (String label)
   {
      super.display (label);
      System.out.print ("diag = ");
      for (int i = 0; i < dim; i++)
         System.out.print (diag[i] + ", ");
      // "\b\b" backs up over the trailing ", " on consoles that honour backspace.
      System.out.print ("\b\b\n");
      System.out.print ("mean = ");
      for (int i = 0; i < dim; i++)
         System.out.print (mean[i] + ", ");
      System.out.print ("\b\b\n");
   }

   // io methods for gaussian class
   @Override
   public boolean write (java.io.PrintStream out)
   {
      // This layout is what read expects: "Dimensions n", "Mean", a braced list, a blank line,
      // "Diagonal", a braced list, then the matrix. dim 0 throws at mean[dim - 1].
      out.println ("Dimensions " + dim);
      out.println ("Mean");
      out.print ("{");
      for (int i = 0; i < dim - 1; i++)
         out.print (mean[i] + ", ");
      out.print (mean[dim - 1] + "} \n");

      out.println ("\nDiagonal");
      out.print ("{");
      for (int i = 0; i < dim - 1; i++)
         out.print (diag[i] + ", ");
      out.print (diag[dim - 1] + "} \n");

      return super.write (out);
   }

   public boolean read (java.io.InputStream in)
   {
      java.io.StreamTokenizer st =
         new java.io.StreamTokenizer (new java.io.InputStreamReader (in));
      st.parseNumbers ();
      return read (st);
   }
   @Override
   public boolean read (java.io.StreamTokenizer st)
   {
      try
      {
         // Skips the word "Dimensions" and reads the count. setSize then reallocates mean and
         // diag.
         st.nextToken ();
         st.nextToken ();
         dim = (int) st.nval;
         setSize (dim);
         // Skips "Mean" and "{". Each value is followed by exactly one separator token.
         st.nextToken ();
         st.nextToken ();
         for (int i = 0; i < dim; i++)
         {
            mean[i] = PCA.readDouble (st);
            st.nextToken (); // comma or }
         }
         // Skips "Diagonal" and "{". Line ends are not tokens, so the blank line needs no skip.
         st.nextToken ();
         st.nextToken ();
         for (int i = 0; i < dim; i++)
         {
            diag[i] = PCA.readDouble (st);
            st.nextToken (); // comma or }
         }
         return super.read (st);

      }
      catch (Exception e)
      {
         // Any failure prints and returns false. dim and the arrays may already be partly
         // overwritten.
         System.out.println (e);
         return false;
      }
   }
   
   // testing routines
   public static void main(String [] args)
      throws BigMatException
   {
      int dim = 3;
      Gaussian g = new Gaussian(dim);      
      Vector samples = new Vector();

      Random rand = new Random();      

      // Create random vector with distance scales (variance) along 3 axis
      double mean[] = new double[dim];
      double var[] = new double[dim];
      mean[0] = -0;
      mean[1] = -0;
      mean[2] = 0;
      // var scales standard normals, so the values act as standard deviations. Expected
      // eigenvalues are about 1, 100 and 25, with the first two axes turned 45° by theta.
      var[0] = 1.;
      var[1] = 10.;
      var[2] = 5.;
      
      int i;

      double theta = Math.PI / 4.;
      for (i = 0; i < 300; i++)
      {
         double sample[] = new double[dim];
         // create point -- first perform random gaussian to get x, y and z coordinates
         double a = var[0] * rand.nextGaussian();
         double b = var[1] * rand.nextGaussian();
         double c = var[2] * rand.nextGaussian();
         
         sample[0] = a*Math.cos(theta) + b*Math.sin(theta) + mean[0];
         sample[1] = -a*Math.sin(theta) + b*Math.cos(theta) + mean[1];
         sample[2] = c + mean[2];

         // Add to vector of points
         samples.add(sample);
      }

      // create guassian from points      
      g.build(samples);
      g.display("Gaussian");
      BigMat bm = g.getCovar(false);
      bm.display("Covariance");



      // now, create another gaussian from points generated by the previous gaussian
      Gaussian g2 = new Gaussian(dim);      
      samples = new Vector();

      for (i = 0; i < 300; i++)
      {
         double sample[] = g.getRandomSample(rand);
         if (i < 5)
         {
            System.out.print ("sample[" + i + "] = ");
            for(int j = 0; j < dim; j++)
               System.out.print(sample[j]+", ");
            
            System.out.println("\nprobability = " + g.probability(sample));
         }
         samples.add(sample);
      }
      
      // create guassian from generated points      
      g2.build(samples);
      g2.display("Gaussian");
      bm = g2.getCovar(false);
      bm.display("Covariance");
      
   
      // test slice
      double fixedSample[] = new double[1];
      // Coordinate 0 has variance about (1 + 100)/2 = 50.5. Fixing it at 30 is roughly 4 standard
      // deviations out, so weight[0] should be small.
      fixedSample[0]=30.;
      double weight[] = new double[1];
      Gaussian g3 = g.slice(fixedSample, weight);
      g3.display("Slice");
      bm = g3.getCovar(false);
      bm.display("Slice covar");
      System.out.println("Weight = "+weight[0]);

   }

}
