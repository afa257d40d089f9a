package Braratia;

import Braratia.aam.CAAMSolver;

import java.util.Vector;

/** Uses the fact that S^n is a manifold to perform a weighted average on the sphere.
 */
public class PGA {

  PCA   pca = new PCA();
  double         mean[] = null;  // Average we are working towards


  public PGA( Vector<double[]> data ) {
    calculateMean(data);
  }

  /**
   * Data must be non-empty and hold unit vectors of equal length. The result depends on the order
   * of the data, which main checks by shuffling.
   */
  public void calculateMean( Vector<double[]> data ) {
    mean = new double[data.get(0).length];

    for (int i = 0; i < data.size(); i++){
      addToAverage(data.get(i),i);
    }
  }

  public double[] getMean( ) {
    return mean;
  }

  /**
   * Moves mean along the arc towards v so it becomes the average of n+1 unit vectors, where n is
   * how many are already folded in. With n=3, p=0.25, so the new mean lies a quarter of the angle
   * from mean towards v.
   */
  public void addToAverage( double[] v, int n ) {
    if (n == 0) {
      for (int i = 0; i < v.length; i++)
        mean[i] = v[i];
      return;
    }

    double p,q;
    p = 1.0/(n+1);
    q = ((double)n)/(n+1);

    double D1; // Dot product

    // D1 is kept within [-1,1], as rounding just above 1 would make acos return NaN.
    D1 = Math.max(-1, Math.min(1, CAAMSolver.dotProduct(mean,v)));

    double theta;
    theta = Math.acos(D1);
    // v is the mean already, which then stays as it is.
    if (theta == 0)
      return;

    double alpha, beta;
    alpha = Math.cos(p*theta);
    beta = Math.cos(q*theta);

    // If mean and v are opposite (D1 = -1), this divides by zero.
    double mag;
    mag = 1/(1-D1*D1);

    // Inverse of the Gram matrix of mean and v
    double mat[] = { mag, -mag*D1,
                    -mag*D1, mag };

    // Apply transformation
    double meanCoeff,vecCoeff;

    // Finds the point in the span of mean and v whose dot products with them are alpha and beta,
    // so it lies p*theta from mean and q*theta from v.
    meanCoeff = mat[0]*alpha + mat[1]*beta;
    vecCoeff  = mat[2]*alpha + mat[3]*beta;

    for (int i = 0; i < mean.length; i++)
      mean[i] = meanCoeff*mean[i] + vecCoeff*v[i];
  } // addToAverage

  public static void normalise( double[] vec ) {
    // First zero mean
    double mean;

    mean = CAAMSolver.getMean(vec);
    CAAMSolver.subtractMean(vec, mean);

    double len=0;

    for (int i = 0; i < vec.length; i++)
      len += vec[i]*vec[i];

    len = Math.sqrt(len);

    for (int i = 0; i < vec.length; i++)
      vec[i] /= len;
  }

  /** Test PGA  */
  public static void main( String args[] ) {
    int S = 5; // Samples
    int L = 5; // Vector len

    Vector<double[]> data = new Vector<double[]>();
    double v[];

    for (int i = 0; i < S; i++){
      v = new double[L];
      for (int j = 0; j < L; j++)
        v[j] = Math.random();

      // Normalise vector
      normalise(v);

      data.add(v);
    }

    // Create versions of the data in different orders...
    int order[] = new int[S];
    for (int i = 0; i < S; i++)
      order[i] = i;

    // order is not reset, so each pass shuffles the previous ordering.
    for (int k = 0; k < 5; k++){
      Vector<double[]> reordered = new Vector<double[]>();
      // Swap some values
      int x,t;
      for (int i = 0; i < S; i++){
        x = (int) (S*Math.random());
        t = order[i];
        order[i] = order[x];
        order[x] = t;
      }

      System.out.println("Order "+k);
      for (int i = 0; i < S; i++){
        v = data.get(order[i]);
        reordered.add(v);
        for (int j = 0; j < L; j++)
          System.out.print(v[j]+", ");
        System.out.println("");
      }
      PGA pga = new PGA(reordered);
      double[] mean = pga.getMean();

      System.out.println("Mean "+k);
      for (int i = 0; i < L; i++)
        System.out.print(mean[i]+", ");
      System.out.println("");
    }
  }
}
