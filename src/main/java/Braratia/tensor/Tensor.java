package Braratia.tensor;

import Braratia.BigMat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * An N-mode tensor of doubles and the multilinear model of it. Mode 0 runs fastest in data, so
 * the vector along mode 0 of each sample lies whole in it. Per-mode weights hold one weight for
 * each index of a mode: a sample of the tensor has weight 1 at its own index and 0 elsewhere,
 * and reconstruct sums the tensor with the products of the weights of the other modes. The text
 * form is the mode count, the dims, then the data as a BigMat dims[0] wide with one row for each
 * index of the other modes.
 */
public class Tensor
{
	public int[] dims;
	double[] data;

	public Tensor()
	{
		dims = new int[0];
		data = new double[0];
	}

	public Tensor(int[] dims, double[] data)
	{
		this.dims = dims;
		this.data = data;
	}

	/** The step in data from one index of mode to the next. */
	int stride(int mode)
	{
		int s = 1;
		for (int i = 0; i < mode; i++)
			s *= dims[i];
		return s;
	}

	/** The index along mode of data[n]. */
	int index(int n, int mode)
	{
		return (n / stride(mode)) % dims[mode];
	}

	/**
	 * The matrix whose rows run along mode and whose columns are the vectors along it, the other
	 * modes in order, the lowest fastest.
	 */
	public BigMat unfold(int mode)
	{
		int s = stride(mode);
		BigMat m = new BigMat(data.length / dims[mode], dims[mode]);
		for (int n = 0; n < data.length; n++)
			m.put((n % s) + (n / (s * dims[mode])) * s, index(n, mode), data[n]);
		return m;
	}

	/**
	 * Column l is the average of the vectors along dataMode whose index along mode is l.
	 */
	public BigMat planeAverages(int mode, int dataMode)
	{
		BigMat m = new BigMat(dims[mode], dims[dataMode]);
		double count = data.length / (dims[mode] * dims[dataMode]);
		for (int n = 0; n < data.length; n++)
			m.add(index(n, mode), index(n, dataMode), data[n] / count);
		return m;
	}

	/**
	 * The outer product of the vectors, each with a 1 appended, so that it holds every product of
	 * at most one entry of each vector.
	 */
	public static Tensor getOuterProductAppend1(double[][] vecs)
	{
		int[] d = new int[vecs.length];
		int size = 1;
		for (int i = 0; i < d.length; i++)
			size *= d[i] = vecs[i].length + 1;
		Tensor t = new Tensor(d, new double[size]);
		for (int n = 0; n < size; n++)
		{
			t.data[n] = 1;
			for (int i = 0; i < d.length; i++)
			{
				int k = t.index(n, i);
				if (k < vecs[i].length)
					t.data[n] *= vecs[i][k];
			}
		}
		return t;
	}

	/** The data of an appended outer product as one vector. */
	public double[] vectoriseAppended()
	{
		return data.clone();
	}

	/**
	 * The weights less their mean, for every mode but dataMode, that explain a vector less
	 * the average: the pseudo-inverse of the plane averages of those modes less the average, side
	 * by side. av, dims[dataMode] wide and one high, gets the average.
	 */
	public BigMat getLinearAnalysisMatrix(int dataMode, BigMat av)
	{
		int total = 0;
		for (int i = 0; i < dims.length; i++)
			if (i != dataMode)
				total += dims[i];
		BigMat m = new BigMat(total, dims[dataMode]);
		for (int i = 0, col = 0; i < dims.length; i++)
		{
			if (i == dataMode)
				continue;
			BigMat p = planeAverages(i, dataMode);
			for (int l = 0; l < dims[i]; l++, col++)
				m.setColumn(col, p.getColumn(l));
		}
		for (int k = 0; k < m.getHeight(); k++)
		{
			double sum = 0;
			for (int col = 0; col < m.getWidth(); col++)
				sum += m.get(col, k);
			// every mode's plane averages average to the same vector
			av.put(k, 0, sum / m.getWidth());
			for (int col = 0; col < m.getWidth(); col++)
				m.add(col, k, -av.get(k, 0));
		}
		return m.invertSVD(1e-10).transposeCopy();
	}

	/** The flat weights less their mean that mod, from getLinearAnalysisMatrix, gives for vec. */
	public static double[] linearAnalyse(BigMat mod, BigMat av, double[] vec)
	{
		double[] d = new double[vec.length];
		for (int k = 0; k < d.length; k++)
			d[k] = vec[k] - av.get(k, 0);
		return mod.multiply(d);
	}

	/**
	 * Splits the flat weights of linearAnalyse into one row for each mode but dataMode, and adds
	 * back each mode's mean weight, 1 / dims[i], so that the weights of a mode sum to 1 as a
	 * sample's own do.
	 */
	public double[][] convertParams(double[] params, int dataMode)
	{
		double[][] res = new double[dims.length - 1][];
		for (int i = 0, j = 0, k = 0; i < dims.length; i++)
		{
			if (i == dataMode)
				continue;
			res[j] = new double[dims[i]];
			for (int l = 0; l < dims[i]; l++, k++)
				res[j][l] = params[k] + 1.0 / dims[i];
			j++;
		}
		return res;
	}

	/**
	 * The vector along dataMode that the weights of the other modes (one row each, in mode order)
	 * give: the sum of the vectors, each times the weights of its indices. skip, if a mode, is
	 * left out of the product and its index kept: the result is then the matrix of the vectors
	 * for each index of skip, one column each, as the first vector of the array.
	 */
	double[][] contract(double[][] params, int dataMode, int skip)
	{
		double[][] res = new double[(skip < 0) ? 1 : dims[skip]][dims[dataMode]];
		for (int n = 0; n < data.length; n++)
		{
			double w = data[n];
			for (int i = 0, j = 0; i < dims.length; i++)
			{
				if (i == dataMode)
					continue;
				if (i != skip)
					w *= params[j][index(n, i)];
				j++;
			}
			res[(skip < 0) ? 0 : index(n, skip)][index(n, dataMode)] += w;
		}
		return res;
	}

	public double[] reconstruct(double[][] params, int dataMode)
	{
		return contract(params, dataMode, -1)[0];
	}

	/**
	 * Alternating least squares from params: each mode's weights in turn are set to those that
	 * best give vec with the other modes' held, up to maxIts rounds or until they stop changing.
	 */
	public double[][] getALSWeights(double[] vec, double[][] params, int dataMode, int maxIts)
	{
		for (int it = 0; it < maxIts; it++)
		{
			double change = 0;
			for (int i = 0, j = 0; i < dims.length; i++)
			{
				if (i == dataMode)
					continue;
				BigMat b = new BigMat(contract(params, dataMode, i));
				double[] w = b.multiplyTranspose(b).invertJacobi(1e-10).multiply(b.multiplyTranspose(vec));
				for (int l = 0; l < w.length; l++)
					change = Math.max(change, Math.abs(w[l] - params[j][l]));
				params[j++] = w;
			}
			if (change < 1e-9)
				break;
		}
		return params;
	}

	public BigMat[] buildWithAverage(double[][] W, int dataMode, double maxvar)
	{
		return buildWithAverage(W, dataMode, dataMode, maxvar);
	}

	/**
	 * The basis of each mode but dataMode and avMode, in mode order: the left singular vectors of
	 * that mode's unfolding of the tensor less the average, one a column, as many as explain
	 * maxvar of the sum of the squared singular values, which go into the matching row of W.
	 * The average of a vector is that of the vectors that differ from it along avMode alone or,
	 * when avMode is dataMode, that of all the vectors.
	 */
	public BigMat[] buildWithAverage(double[][] W, int dataMode, int avMode, double maxvar)
	{
		int count = (avMode == dataMode) ? data.length / dims[dataMode] : dims[avMode];
		int[] key = new int[data.length];
		double[] sums = new double[data.length];
		for (int n = 0; n < data.length; n++)
		{
			for (int i = 0; i < dims.length; i++)
				if ((avMode == dataMode) ? (i == dataMode) : (i != avMode))
					key[n] += index(n, i) * stride(i);
			sums[key[n]] += data[n];
		}
		Tensor c = new Tensor(dims, new double[data.length]);
		for (int n = 0; n < data.length; n++)
			c.data[n] = data[n] - sums[key[n]] / count;
		BigMat[] U = new BigMat[W.length];
		for (int i = 0, j = 0; i < dims.length; i++)
		{
			if (i == dataMode || i == avMode)
				continue;
			BigMat v = new BigMat();
			double[] w = new double[dims[i]];
			c.unfold(i).transposeCopy().svdcmpt(v, w);
			double total = 0, sum = 0;
			for (int k = 0; k < w.length; k++)
				total += w[k] * w[k];
			int r = 0;
			for (; r < w.length && (r == 0 || sum < maxvar * total); r++)
				sum += w[r] * w[r];
			W[j] = new double[r];
			System.arraycopy(w, 0, W[j], 0, r);
			U[j++] = v.transposeCopy().subMat(0, r, 0, dims[i]);
		}
		return U;
	}

	public void write(PrintStream ps)
	{
		ps.println(dims.length);
		for (int i = 0; i < dims.length; i++)
			ps.print(dims[i] + ((i < dims.length - 1) ? " " : "\n"));
		BigMat m = new BigMat(dims[0], data.length / dims[0]);
		for (int n = 0; n < data.length; n++)
			m.put(n % dims[0], n / dims[0], data[n]);
		m.write(ps);
	}

	public boolean write(String file)
	{
		try (PrintStream ps = new PrintStream(file))
		{
			write(ps);
			return !ps.checkError();
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
	}

	public boolean read(StreamTokenizer st)
	{
		try
		{
			st.nextToken();
			dims = new int[(int) st.nval];
			for (int i = 0; i < dims.length; i++)
			{
				st.nextToken();
				dims[i] = (int) st.nval;
			}
			BigMat m = new BigMat();
			if (!m.read(st))
				return false;
			data = new double[m.getWidth() * m.getHeight()];
			for (int n = 0; n < data.length; n++)
				data[n] = m.get(n % dims[0], n / dims[0]);
			return true;
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
	}

	public boolean read(String file)
	{
		try (Reader r = new BufferedReader(new FileReader(file)))
		{
			return read(new StreamTokenizer(r));
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
	}

	/**
	 * Reads a byte at a time, so the stream is left just after the tensor.
	 */
	public boolean read(final DataInputStream in)
	{
		return read(new StreamTokenizer(BigMat.byteReader(in)));
	}
}
