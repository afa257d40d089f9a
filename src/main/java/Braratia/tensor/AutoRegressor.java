package Braratia.tensor;

import Braratia.BigMat;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An autoregressive model of sequences of vectors: each vector less the mean is predicted from
 * the window of vectors before it, less the mean, as x[t] = A [x[t-1], ..., x[t-window], 1],
 * fitted by least squares over every sequence. constMode 0 estimates the constant (the last
 * column of A); 1 takes the mean of all vectors as the mean and no constant; any other value
 * has a zero mean and no constant.
 */
public class AutoRegressor
{
	int window;
	int constMode;
	double[] mean;
	BigMat A;

	public AutoRegressor()
	{
	}

	public AutoRegressor(LinkedList<LinkedList<double[]>> sequences, int window, int constMode)
	{
		this.window = window;
		this.constMode = constMode;
		int dim = sequences.getFirst().getFirst().length;
		mean = new double[dim];
		int count = 0;
		for (LinkedList<double[]> seq : sequences)
			for (double[] x : seq)
			{
				for (int k = 0; k < dim; k++)
					mean[k] += x[k];
				count++;
			}
		for (int k = 0; k < dim; k++)
			mean[k] = (constMode == 1) ? mean[k] / count : 0;
		ArrayList<double[]> Z = new ArrayList<double[]>();
		ArrayList<double[]> Y = new ArrayList<double[]>();
		for (LinkedList<double[]> seq : sequences)
		{
			ArrayList<double[]> s = new ArrayList<double[]>(seq);
			for (int t = window; t < s.size(); t++)
			{
				Z.add(history(s, t));
				Y.add(subtractMean(s.get(t)));
			}
		}
		BigMat z = new BigMat(Z.toArray(new double[0][]));
		BigMat y = new BigMat(Y.toArray(new double[0][]));
		// A = Y Z' (Z Z')^-1
		A = y.multiplyOtherTranspose(z).multiply(z.multiplyOtherTranspose(z).invertJacobi(1e-10));
	}

	double[] subtractMean(double[] x)
	{
		double[] r = new double[x.length];
		for (int k = 0; k < r.length; k++)
			r[k] = x[k] - mean[k];
		return r;
	}

	/** The window before t, less the mean, latest first, with a 1 last if the constant is estimated. */
	double[] history(List<double[]> s, int t)
	{
		int dim = mean.length;
		double[] z = new double[window * dim + ((constMode == 0) ? 1 : 0)];
		for (int k = 0; k < window; k++)
			System.arraycopy(subtractMean(s.get(t - k - 1)), 0, z, k * dim, dim);
		if (constMode == 0)
			z[z.length - 1] = 1;
		return z;
	}

	/** The prediction of s[t] from the window before it. */
	double[] predict(List<double[]> s, int t)
	{
		double[] p = A.multiply(history(s, t));
		for (int k = 0; k < p.length; k++)
			p[k] += mean[k];
		return p;
	}

	/**
	 * The errors of the predictions of the sequence from the window before each vector, one for
	 * each vector after the first window.
	 */
	public LinkedList<double[]> test(LinkedList<double[]> sequence)
	{
		ArrayList<double[]> s = new ArrayList<double[]>(sequence);
		LinkedList<double[]> errors = new LinkedList<double[]>();
		for (int t = window; t < s.size(); t++)
		{
			double[] e = predict(s, t);
			for (int k = 0; k < e.length; k++)
				e[k] = s.get(t)[k] - e[k];
			errors.add(e);
		}
		return errors;
	}

	/**
	 * Drives target with the errors of this model's predictions of the sequence: each vector of
	 * the result is target's prediction from the result so far plus this model's error for that
	 * vector. Vectors before either window are copied.
	 */
	public LinkedList<double[]> transform(LinkedList<double[]> sequence, AutoRegressor target)
	{
		ArrayList<double[]> s = new ArrayList<double[]>(sequence);
		ArrayList<double[]> res = new ArrayList<double[]>();
		for (int t = 0; t < s.size(); t++)
		{
			if (t < window || t < target.window)
			{
				res.add(s.get(t).clone());
				continue;
			}
			double[] p = predict(s, t);
			double[] r = target.predict(res, t);
			for (int k = 0; k < r.length; k++)
				r[k] += s.get(t)[k] - p[k];
			res.add(r);
		}
		return new LinkedList<double[]>(res);
	}

	public void write(PrintStream ps)
	{
		ps.println("AutoRegressor " + window + " " + constMode);
		BigMat m = new BigMat(mean.length, 1);
		m.setRow(0, mean);
		m.write(ps);
		A.write(ps);
	}

	public boolean read(StreamTokenizer st)
	{
		try
		{
			st.nextToken();
			st.nextToken();
			window = (int) st.nval;
			st.nextToken();
			constMode = (int) st.nval;
			BigMat m = new BigMat();
			A = new BigMat();
			if (!m.read(st) || !A.read(st))
				return false;
			mean = m.getRowCopy(0);
			return true;
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
	}
}
