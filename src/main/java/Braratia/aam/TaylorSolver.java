package Braratia.aam;

import Braratia.BigMat;

/**
 * The first-order counterpart of CAAMSolver: the model is linear in its parameters,
 * f + sum_j p_j df[j], and the update that best matches a target vector is the least-squares
 * solution of the normal equations (df.df) p = df.(g - f), precomputed here.
 */
public class TaylorSolver
{
	double[] f;
	double[][] df;
	BigMat hessian, V;
	double[] w;

	public TaylorSolver(double[] f, double[][] df)
	{
		this.f = f;
		this.df = df;
		hessian = new BigMat(df.length, df.length);
		for (int j = 0; j < df.length; j++)
			for (int i = j; i < df.length; i++)
			{
				double dp = CAAMSolver.dotProduct(df[i], df[j]);
				hessian.put(i, j, dp);
				hessian.put(j, i, dp);
			}
		V = new BigMat(df.length, df.length);
		w = new double[df.length];
		hessian.svdcmp(V, w);
	}

	/** The parameters p for which the model best matches g. */
	public double[] getUpdate(double[] g)
	{
		double[] b = new double[df.length], p = new double[df.length];
		for (int j = 0; j < df.length; j++)
			for (int i = 0; i < f.length; i++)
				b[j] += df[j][i] * (g[i] - f[i]);
		hessian.svbksb(w, V, b, p, .0001);
		return p;
	}
}
