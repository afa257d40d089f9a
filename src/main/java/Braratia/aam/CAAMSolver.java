package Braratia.aam;

import Braratia.BigMat;

/** Finds the update to the parameters of a linear appearance model
 *  (model vector plus weighted derivative vectors) that best matches
 *  a target vector, using precomputed dot products of the model and
 *  its derivatives.
 **/
public class CAAMSolver {
	// the model vector, with its mean removed
	double[] f;
	// first set of indices is different derivatives, second set is offset into each one
	double[][] df;

	// for efficiency
	// hessian matrix
	BigMat hessian;

	BigMat bigHessian;

	// f.dot(df)
	double[] fdotdf;

	// f.dot(f)
	double fdotf;

	/** initialize the derivatives and precompute the hessian using the model mean **/
	public CAAMSolver(double[] f, double[][] df) {
		// shift mean
		double mean = getMean(f);
		// no DC components
		subtractMean(f, mean);
		// Mean removal writes into the caller's arrays, so f and each df[i] are changed in place
		// and kept by reference.
		this.f = f;
		// remove d.c. components
		for(int i=0; i<df.length; i++) {
			mean = getMean(df[i]);
			subtractMean(df[i], mean);
		}
		this.df = df;

		// we need to precompute a lot of matrices
		hessian = new BigMat(df.length, df.length);

		double dp=0;
		fdotdf = new double[df.length];
		// set fdotf manually
		fdotf = dotProduct(f, f);

		for (int j=0; j<df.length; j++) {
			dp = dotProduct(f, df[j]);
			fdotdf[j] = dp;
			// Only pairs with i >= j are computed, and each result is written to both halves. getA
			// and getb read the hessian transposed, so they rely on this symmetry.
			for (int i=j; i<df.length; i++) {
				dp = dotProduct(df[i], df[j]);
				// make it symmetric
				hessian.put(i, j, dp);
				hessian.put(j, i, dp);
			}
		}
	}

	/** builds a solver from already computed values **/
	public CAAMSolver(double[] f, double[][] df, BigMat hessian, double[] fdotdf, double fdotf) {
		// The values are stored as given, with no mean removal. getReduced passes weighted sums of
		// zero-mean vectors, and those stay zero-mean.
		this.f = f;
		this.df = df;
		this.hessian = hessian;
		this.fdotdf = fdotdf;
		this.fdotf = fdotf;
	}

	/** returns a new CAAMSolver in which the model and each group of derivatives
	 *  are combined using the given weights.
	 *  weights[0] scales the model, weights[k] scales derivative k-1 for the new model
	 *  and derivative k within each group for the new derivatives
	 **/
	public CAAMSolver getReduced(double[] weights) {
		double[][] weightsSquared = new double[weights.length][weights.length];
		for (int i=0; i<weights.length; i++) {
			for (int j=0; j<weights.length; j++) {
				weightsSquared[i][j] = weights[i]*weights[j];
			}
		}
		// Layout of df: the first weights.length-1 entries build the new model, then each group of
		// weights.length entries gives one new derivative. With 3 weights and 8 derivatives, count
		// = (8-2)/3 = 2, using groups df[2..4] and df[5..7]. Leftover entries are dropped.
		int count = (df.length-(weights.length-1)) / (weights.length);
		double[][] newDf = new double[count][f.length];
		double[] newF = new double[f.length];

		for (int i=0; i<f.length; i++) {
			newF[i] = f[i]*weights[0];
			for (int j=0; j<count; j++) {
				newDf[j][i] = df[j*weights.length + weights.length-1][i]*weights[0];
			}
			for (int k=1; k<weights.length; k++) {
				newF[i] += weights[k] * df[k-1][i];
				for (int j=0; j<count; j++) {
					newDf[j][i] += df[j*weights.length + weights.length-1+k][i] * weights[k];
				}
			}
		}

		BigMat newHessian = new BigMat(count, count);
		for (int i=0; i<count; i++) {
			for (int j=0; j<count; j++) {
				double dp = 0;
				for (int x=0; x < weights.length; x++) {
					for (int y=0; y<weights.length; y++) {
						dp += hessian.get(i*weights.length+weights.length-1+x, j*weights.length+weights.length-1+y) * weightsSquared[x][y];
					}
				}
				newHessian.put(i, j, dp);
			}
		}

		double[] newFdotdf = new double[count];
		for (int i=0; i<count; i++) {
			double dp = 0;
			for (int x=0; x<weights.length; x++) {
				// newF.newDf[i] is expanded term by term from the stored dot products, so no pass
				// over the vectors is needed.
				dp += fdotdf[i*weights.length + weights.length-1 + x] * weightsSquared[x][0];
				for (int y=1; y<weights.length; y++) {
					dp += hessian.get(i*weights.length + weights.length-1 + x, y-1) * weightsSquared[x][y];
				}
			}
			newFdotdf[i] = dp;
		}

		double newFdotf;
		// This is |w0 f + sum wk df[k-1]|^2 expanded: w0^2 f.f, the cross terms 2 w0 wk f.df, and
		// the df.df block taken from the hessian.
		newFdotf = fdotf * weightsSquared[0][0];
		for (int i=0; i<weights.length-1; i++) {
			newFdotf += 2*fdotdf[i] * weightsSquared[i+1][0];
		}
		for (int i=0; i<weights.length-1; i++) {
			for (int j=0; j<weights.length-1; j++) {
				newFdotf += hessian.get(i,j) * weightsSquared[i+1][j+1];
			}
		}

		CAAMSolver cs = new CAAMSolver(newF, newDf, newHessian, newFdotdf, newFdotf);

		return cs;
	}

	public static double getMean(double[] v) {
		double mean = 0;
		for(int i=0; i<v.length; i++) {
			mean += v[i];
		}
		// An empty vector gives 0/0, which is NaN.
		mean /= v.length;
		return mean;
	}

	public static void subtractMean(double[] v, double mean) {
		for(int i=0; i<v.length; i++) {
			v[i] -= mean;
		}
	}

	/** get the parameters for the update **/
	public double[] getUpdate(double[] g) {
		// g is changed in place, like f and df in the constructor.
		double mean = getMean(g);
		// no DC components
		subtractMean(g, mean);
		double dp=0;
		double[] gdotdf = new double[df.length];

		for (int j=0; j<df.length; j++) {
			dp = dotProduct(g, df[j]);
			gdotdf[j] = dp;
		}

		double fdotg = dotProduct(f, g);

		BigMat A = getA(gdotdf);
		double[] b = getb(gdotdf);
		double[] c = getc(gdotdf);

		// At least one derivative is needed. The other df.length-1 parameters are solved as linear
		// functions of the first.
		BigMat V = new BigMat(df.length-1, df.length-1);
		double[] w = new double[df.length - 1];
		A.svdcmp(V, w);

		// express the remaining parameters as newb * first parameter + newc
		double[] newb = new double[df.length-1];
		double[] newc = new double[df.length-1];
		A.svbksb(w, V, b, newb, .0001);
		A.svbksb(w, V, c, newc, .0001);

		// For eqn 0, the update must zero the derivative of the correlation with respect to
		// parameter 0.
		double[] params = constructQuadratic(newb, newc, gdotdf, fdotg, 0);
		double[] res = new double[2];
		int count = solveQuadratic(params[0], params[1], params[2], res);

		double[] updateA = new double[df.length];
		if (count != 0) {
			updateA[0] = res[0];
			for (int i=0; i<df.length-1; i++) {
				updateA[i+1] = newb[i] * res[0] + newc[i];
			}
			if (count == 1) {
				return updateA;
			}
			double[] updateB = new double[df.length];
			updateB[0] = res[1];
			for (int i=0; i<df.length-1; i++) {
				updateB[i+1] = newb[i] * res[1] + newc[i];
			}
			// two roots: keep the one with the higher correlation
			double gdotg = dotProduct(g, g);
			double nccA = getNCC(updateA, gdotdf, fdotg, gdotg, fdotf);
			double nccB = getNCC(updateB, gdotdf, fdotg, gdotg, fdotf);
			if (nccA > nccB) {
				return updateA;
			} else {
				return updateB;
			}
		}
		// This is reached when the quadratic has no real root or is fully degenerate.
		throw new RuntimeException("No roots found in CAAMSolver.getUpdate");
	}

	int solveQuadratic(double a, double b, double c, double[] res) {
		// These are exact zero tests. When a and b are both zero, no root is returned even if c is
		// also zero.
		if (a==0) {
			if (b==0) {
				return 0;
			}
			res[0] = -c / b;
			return 1;
		}
		double q = (b*b - 4*a*c);
		if (q < 0) {
			return 0;
		} else if (q==0) {
			res[0] = -b / (2 * a);
			return 1;
		}
		q = Math.sqrt(q);
		// res[0] always takes the +sqrt root.
		res[0] = (-b + q) / (2*a);
		res[1] = (-b - q) / (2*a);
		return 2;
	}

	/** sets the three parameters of the quadratic form equation **/
	double[] constructQuadratic(double[] b, double[] c, double[] gdotdf, double fdotg, int eqn) {
		double con = 0;
		double lin = 0;
		double quad = 0;
		con = fdotf;
		lin = 2*fdotdf[0];
		quad = hessian.get(0,0);

		for (int i=0; i<df.length-1; i++) {
			con += 2*fdotdf[i+1]*c[i];
			lin += 2*fdotdf[i+1]*b[i] + 2*c[i]*hessian.get(i+1, 0);
			quad += 2*b[i] * hessian.get(i+1, 0);
			for (int j=0; j<df.length-1; j++) {
				con += c[i]*c[j] * hessian.get(i+1, j+1);
				quad += b[i]*b[j]*hessian.get(i+1,j+1);
				lin += 2*b[i]*c[j]*hessian.get(i+1,j+1);
			}
		}

		// Let m = f + sum p df, with p[1..] written as b*p0 + c. The quadratic in p0 is
		// (g.df_eqn)|m|^2 - (g.m)(m.df_eqn), which vanishes where g.m/|m| is stationary.
		con *= gdotdf[eqn];
		lin *= gdotdf[eqn];
		quad *= gdotdf[eqn];

		double l1 = 0;
		double c1 = 0;
		double l2 = 0;
		double c2 = 0;

		c1 = fdotg;
		l1 = gdotdf[0];
		for (int i=1; i<gdotdf.length; i++) {
			l1 += gdotdf[i]*b[i-1];
			c1 += gdotdf[i]*c[i-1];
		}
		c2 = fdotdf[eqn];
		l2 = hessian.get(0,eqn);
		for (int i=1; i<gdotdf.length; i++) {
			c2 += hessian.get(i,eqn)*c[i-1];
			l2 += hessian.get(i,eqn)*b[i-1];
		}
		// Here g.m = l1*p0 + c1 and m.df_eqn = l2*p0 + c2.
		quad -= l1*l2;
		lin -= (l1*c2 + l2*c1);
		con -= c1*c2;

		double[] res = new double[3];
		res[0] = quad;
		res[1] = lin;
		res[2] = con;
		return res;
	}

	// normalized cross correlation between g and the model with the given parameters
	double getNCC(double[] param, double[] gdotdf, double fdotg, double gdotg, double fdotf) {
		double numer = fdotg;
		for(int i=0; i<df.length; i++) {
			numer += param[i]*gdotdf[i];
		}
		double denom = fdotf;
		for(int i=0; i<df.length; i++) {
			denom += 2*param[i]*fdotdf[i];
			for (int j=0; j<df.length; j++) {
				denom += param[i]*param[j] * hessian.get(i,j);
			}
		}
		denom *= gdotg;
		// This is |m||g|. If either is zero, the result is infinite or NaN.
		denom = Math.sqrt(denom);
		return numer/denom;
	}

	// this holds the matrix of the linear system for the remaining parameters
	BigMat getA(double[] gdotdf) {
		BigMat A = new BigMat(df.length-1, df.length-1);
		for(int i=0; i<df.length-1; i++ ) {
			for(int j=0; j<df.length-1; j++) {
				// Row i encodes gdotdf[i+1](m.df_i) = gdotdf[i](m.df_{i+1}), which holds at a
				// stationary point of the correlation. Terms in p0 go to b, constant terms go to
				// c, and the rest stay here.
				A.put(i,j, gdotdf[i]*hessian.get(i+1,j+1) - gdotdf[i+1]*hessian.get(i,j+1));
			}
		}
		return A;
	}

	// this holds the coefficients of the first parameter
	double[] getb(double[] gdotdf) {
		double[] b = new double[df.length-1];
		for(int i=0; i<df.length-1; i++) {
			b[i] = gdotdf[i+1] * hessian.get(0,i) - gdotdf[i] * hessian.get(0,i+1);
		}
		return b;
	}

	// this holds the constant terms
	double[] getc(double[] gdotdf) {
		double[] c = new double[df.length-1];
		for(int i=0; i<df.length-1; i++) {
			c[i] = gdotdf[i+1] * fdotdf[i] - gdotdf[i] * fdotdf[i+1];
		}
		return c;
	}

	public static double dotProduct(double[] a, double[] b) {
		double dp = 0;
		for (int i=0; i<a.length; i++) {
			dp += a[i]*b[i];
		}
		return dp;
	}

	// a ncc
	public static double ncc(double[] a, double[] b) {
		double dp = 0;
		double la = 0, lb = 0;
		for (int i=0; i<a.length; i++) {
			dp += a[i]*b[i];
			la += a[i]*a[i];
			lb += b[i]*b[i];
		}
		// An all-zero input gives 0/0, which is NaN.
		return dp/ Math.sqrt(la*lb);
	}

	public double[] reconstruct(double[] update) {
		double[] recon = new double[f.length];
		for (int i=0; i<f.length; i++) {
			recon[i] = f[i];
		}
		for (int j=0; j<df.length; j++) {
			for (int i=0; i<f.length; i++) {
				// The result is the mean-removed model, since f and df were shifted when the
				// solver was built.
				recon[i] += update[j] * df[j][i];
			}
		}
		return recon;
	}


	public static void main(String[] args) {

		double[] target = new double[100];
		for (int i=0; i< 100; i++) {
			target[i] = 1;
		}
		for (int i=30; i<50; i++) {
			target[i] = 10;
		}

		double start = 25;
		double end = 55;

		double[] model = new double[100];
		for (int i=0; i< 100; i++) {
			model[i] = 2;
		}
		for (int i=(int)start; i<(int)end; i++) {
			model[i] = 22;
		}

		double[] m_start = new double[100];
		m_start[(int)start] = -20;

		double[] m_end = new double[100];
		m_end[((int)end)-1] = 20;

		double[][] deriv = new double[2][];
		deriv[0] = m_start;
		deriv[1] = m_end;

		CAAMSolver cs = new CAAMSolver(model, deriv);
		double[] update = cs.getUpdate(target);

		System.out.println("update = " + update[0] + ", " + update[1]);
	}

}
