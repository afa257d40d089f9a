package Braratia;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.math.BigDecimal;

/**
 * Dense matrix of doubles. data[x][y] is column x, row y: width counts the columns, height the
 * rows, and multiply(v) gives out[y] = sum over x of get(x, y) * v[x].
 *
 * The convention its callers share (Gaussian, EMtest, ImagePCA, CLM, Multilinear, EyeFinder,
 * PLSReducer, ReversableANN, CAAMSolver):
 * - jacobi(d, V, nrot) leaves this matrix as it is and puts eigenvector k, paired with d[k], in
 *   row k of V: its component i is V.get(i, k). So V.multiply(v) projects v onto the
 *   eigenvectors and V.multiplyTranspose(c) rebuilds from them. sort(d) orders d largest first
 *   and moves the rows of V with it.
 * - svdcmp, svbksb, invertSVD and invertJacobi see the array as a[x][y], the transpose of the
 *   matrix multiply uses: svbksb solves sum over y of get(x, y) * out[y] = b[x], and
 *   invertSVD(eps) returns the transpose of the pseudo-inverse, as wide and high as this matrix,
 *   so m.invertSVD(eps).transposeCopy() is the pseudo-inverse of m. svdcmpt and svbksbt are the
 *   forms for the matrix as multiply sees it.
 * - Singular values (eigenvalues in invertJacobi) at or below eps times the largest count as zero.
 * The text form is "width height", then one line per row. Numbers are written without an exponent
 * so that a StreamTokenizer reads them back.
 */
public class BigMat
{
	protected int width;
	protected int height;
	protected double[][] data;

	public BigMat()
	{
		this(0, 0);
	}

	public BigMat(int width, int height)
	{
		this.width = width;
		this.height = height;
		data = new double[width][height];
	}

	/**
	 * Wraps the array, indexed [column][row], without copying it.
	 */
	public BigMat(double[][] data)
	{
		this.data = data;
		width = data.length;
		height = (width > 0) ? data[0].length : 0;
	}

	public void setSize(int width, int height) throws BigMatException
	{
		if (width < 0 || height < 0)
			throw new BigMatException("Bad matrix size " + width + " x " + height);
		this.width = width;
		this.height = height;
		data = new double[width][height];
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public double get(int x, int y)
	{
		return data[x][y];
	}

	public void put(int x, int y, double v)
	{
		data[x][y] = v;
	}

	public void add(int x, int y, double v)
	{
		data[x][y] += v;
	}

	public BigMat copy()
	{
		BigMat m = new BigMat(width, height);
		m.copy(this);
		return m;
	}

	/**
	 * Makes this matrix a copy of m, resizing it if needed.
	 */
	public void copy(BigMat m)
	{
		if (width != m.width || height != m.height)
		{
			width = m.width;
			height = m.height;
			data = new double[width][height];
		}
		for (int x = 0; x < width; x++)
			System.arraycopy(m.data[x], 0, data[x], 0, height);
	}

	public void add(BigMat m)
	{
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				data[x][y] += m.data[x][y];
	}

	public void subtractInPlace(BigMat m)
	{
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				data[x][y] -= m.data[x][y];
	}

	public void multiply(double s)
	{
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				data[x][y] *= s;
	}

	/**
	 * this * m
	 */
	public BigMat multiply(BigMat m)
	{
		BigMat r = new BigMat(m.width, height);
		for (int x = 0; x < m.width; x++)
			for (int k = 0; k < width; k++)
			{
				double mk = m.data[x][k];
				double[] col = data[k];
				double[] out = r.data[x];
				for (int y = 0; y < height; y++)
					out[y] += col[y] * mk;
			}
		return r;
	}

	/**
	 * transpose(this) * m
	 */
	public BigMat multiplyTranspose(BigMat m)
	{
		BigMat r = new BigMat(m.width, width);
		for (int x = 0; x < m.width; x++)
			for (int y = 0; y < width; y++)
				r.data[x][y] = dotProduct(data[y], m.data[x]);
		return r;
	}

	/**
	 * this * transpose(m)
	 */
	public BigMat multiplyOtherTranspose(BigMat m)
	{
		BigMat r = new BigMat(m.height, height);
		for (int k = 0; k < width; k++)
			for (int x = 0; x < m.height; x++)
			{
				double mk = m.data[k][x];
				double[] col = data[k];
				double[] out = r.data[x];
				for (int y = 0; y < height; y++)
					out[y] += col[y] * mk;
			}
		return r;
	}

	/**
	 * this * transpose(this) when selfFirst, else transpose(this) * this. The product is symmetric,
	 * so the second flag changes nothing; every caller passes false.
	 */
	public BigMat multiplySelfTranspose(boolean selfFirst, boolean transposeResult)
	{
		return selfFirst ? multiplyOtherTranspose(this) : multiplyTranspose(this);
	}

	public double[] multiply(double[] v)
	{
		double[] out = new double[height];
		for (int x = 0; x < width; x++)
		{
			double[] col = data[x];
			for (int y = 0; y < height; y++)
				out[y] += col[y] * v[x];
		}
		return out;
	}

	public double[] multiplyTranspose(double[] v)
	{
		double[] out = new double[width];
		for (int x = 0; x < width; x++)
			out[x] = dotProduct(data[x], v);
		return out;
	}

	/**
	 * this * diag(d): column x is scaled by d[x].
	 */
	public BigMat multiplyDiagonal(double[] d)
	{
		BigMat r = new BigMat(width, height);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				r.data[x][y] = data[x][y] * d[x];
		return r;
	}

	public BigMat transposeCopy()
	{
		BigMat r = new BigMat(height, width);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				r.data[y][x] = data[x][y];
		return r;
	}

	/**
	 * The live column, not a copy.
	 */
	public double[] getColumn(int x)
	{
		return data[x];
	}

	public double[] getColumnCopy(int x)
	{
		return data[x].clone();
	}

	public void setColumn(int x, double[] v)
	{
		System.arraycopy(v, 0, data[x], 0, height);
	}

	public double[] getRowCopy(int y)
	{
		double[] row = new double[width];
		for (int x = 0; x < width; x++)
			row[x] = data[x][y];
		return row;
	}

	public void setRow(int y, double[] v)
	{
		for (int x = 0; x < width; x++)
			data[x][y] = v[x];
	}

	/**
	 * Columns x0 to x1 and rows y0 to y1, ends excluded.
	 */
	public BigMat subMat(int x0, int x1, int y0, int y1)
	{
		BigMat r = new BigMat(x1 - x0, y1 - y0);
		for (int x = x0; x < x1; x++)
			System.arraycopy(data[x], y0, r.data[x - x0], 0, y1 - y0);
		return r;
	}

	/**
	 * This matrix without column col and row row; an index outside the matrix removes nothing.
	 */
	public BigMat subMat(int col, int row)
	{
		int dx = (col >= 0 && col < width) ? 1 : 0;
		int dy = (row >= 0 && row < height) ? 1 : 0;
		BigMat r = new BigMat(width - dx, height - dy);
		for (int x = 0, i = 0; x < width; x++)
		{
			if (x == col)
				continue;
			for (int y = 0, j = 0; y < height; y++)
				if (y != row)
					r.data[i][j++] = data[x][y];
			i++;
		}
		return r;
	}

	public BigMat subMatRows(int[] rows)
	{
		BigMat r = new BigMat(width, rows.length);
		for (int x = 0; x < width; x++)
			for (int i = 0; i < rows.length; i++)
				r.data[x][i] = data[x][rows[i]];
		return r;
	}

	public double sumSquares()
	{
		double sum = 0;
		for (int x = 0; x < width; x++)
			sum += dotProduct(data[x], data[x]);
		return sum;
	}

	/**
	 * Scales each row to unit length; an all-zero row stays zero.
	 */
	public void normaliseRows()
	{
		for (int y = 0; y < height; y++)
		{
			double sum = 0;
			for (int x = 0; x < width; x++)
				sum += data[x][y] * data[x][y];
			if (sum == 0)
				continue;
			sum = Math.sqrt(sum);
			for (int x = 0; x < width; x++)
				data[x][y] /= sum;
		}
	}

	public static BigMat identity(int n)
	{
		BigMat r = new BigMat(n, n);
		for (int i = 0; i < n; i++)
			r.data[i][i] = 1;
		return r;
	}

	public static double dotProduct(double[] a, double[] b)
	{
		double sum = 0;
		for (int i = 0; i < a.length; i++)
			sum += a[i] * b[i];
		return sum;
	}

	public void display(String label)
	{
		System.out.println(label + " (" + width + " x " + height + ")");
		for (int y = 0; y < height; y++)
		{
			StringBuilder sb = new StringBuilder();
			for (int x = 0; x < width; x++)
				sb.append(x > 0 ? ", " : "").append(data[x][y]);
			System.out.println(sb);
		}
	}

	/**
	 * Eigen-decomposition of this symmetric matrix; this matrix is not changed. d[k] is eigenvalue
	 * k, V.get(i, k) component i of its eigenvector. Weka's symmetric eigen-decomposition
	 * (tridiagonal QL) does the work, as Jacobi rotations are far too slow for the larger models;
	 * nrot[0] is set to 0 and it always converges. As Jacobi rotations leave them, each eigenvector
	 * stands at the axis of its largest component (vectors with the larger such components choose
	 * first), and that component is positive: a nearly diagonal matrix gives a V near the identity.
	 */
	public boolean jacobi(double[] d, BigMat v, int[] nrot)
	{
		int n = width;
		double[][] a = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				a[i][j] = 0.5 * (data[i][j] + data[j][i]);
		weka.core.matrix.EigenvalueDecomposition eig = new weka.core.matrix.Matrix(a).eig();
		double[][] e = eig.getV().getArray();
		double[] values = eig.getRealEigenvalues(), largest = new double[n];
		Integer[] order = new Integer[n];
		for (int k = 0; k < n; k++)
		{
			order[k] = k;
			for (int i = 0; i < n; i++)
				largest[k] = Math.max(largest[k], Math.abs(e[i][k]));
		}
		java.util.Arrays.sort(order, (p, q) -> Double.compare(largest[q], largest[p]));
		boolean[] taken = new boolean[n];
		v.width = n;
		v.height = n;
		v.data = new double[n][n];
		for (int k : order)
		{
			int axis = -1;
			for (int i = 0; i < n; i++)
				if (!taken[i] && (axis < 0 || Math.abs(e[i][k]) > Math.abs(e[axis][k])))
					axis = i;
			taken[axis] = true;
			d[axis] = values[k];
			double sign = e[axis][k] < 0 ? -1 : 1;
			for (int i = 0; i < n; i++)
				v.data[i][axis] = sign * e[i][k];
		}
		nrot[0] = 0;
		return true;
	}

	/**
	 * Sorts d largest first, moving row k of this matrix (eigenvector k from jacobi) with d[k].
	 */
	public void sort(double[] d)
	{
		for (int k = 0; k < d.length; k++)
		{
			int best = k;
			for (int l = k + 1; l < d.length; l++)
				if (d[l] > d[best])
					best = l;
			if (best == k)
				continue;
			double t = d[k];
			d[k] = d[best];
			d[best] = t;
			for (int x = 0; x < width; x++)
			{
				t = data[x][k];
				data[x][k] = data[x][best];
				data[x][best] = t;
			}
		}
	}

	/**
	 * One-sided Jacobi SVD of the matrix whose column k is cols[k]: each column is replaced by its
	 * left singular vector, w[k] gets the singular value and v[j][k] the right singular vectors,
	 * largest value first.
	 */
	static boolean svd(double[][] cols, double[] w, double[][] v)
	{
		int n = cols.length;
		for (int j = 0; j < n; j++)
			v[j][j] = 1;
		boolean converged = false;
		for (int sweep = 0; sweep < 60 && !converged; sweep++)
		{
			converged = true;
			for (int p = 0; p < n; p++)
				for (int q = p + 1; q < n; q++)
				{
					double alpha = dotProduct(cols[p], cols[p]);
					double beta = dotProduct(cols[q], cols[q]);
					double gamma = dotProduct(cols[p], cols[q]);
					if (gamma == 0 || Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta))
						continue;
					converged = false;
					double zeta = (beta - alpha) / (2 * gamma);
					double t = ((zeta >= 0) ? 1 : -1) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
					double c = 1 / Math.sqrt(1 + t * t);
					double s = c * t;
					rotate(cols[p], cols[q], c, s);
					for (int j = 0; j < n; j++)
					{
						double vp = v[j][p], vq = v[j][q];
						v[j][p] = c * vp - s * vq;
						v[j][q] = s * vp + c * vq;
					}
				}
		}
		for (int k = 0; k < n; k++)
		{
			w[k] = Math.sqrt(dotProduct(cols[k], cols[k]));
			for (int i = 0; i < cols[k].length; i++)
				cols[k][i] = (w[k] > 0) ? cols[k][i] / w[k] : 0;
		}
		for (int k = 0; k < n; k++)
		{
			int best = k;
			for (int l = k + 1; l < n; l++)
				if (w[l] > w[best])
					best = l;
			if (best == k)
				continue;
			double t = w[k];
			w[k] = w[best];
			w[best] = t;
			double[] c = cols[k];
			cols[k] = cols[best];
			cols[best] = c;
			for (int j = 0; j < n; j++)
			{
				t = v[j][k];
				v[j][k] = v[j][best];
				v[j][best] = t;
			}
		}
		return converged;
	}

	static void rotate(double[] p, double[] q, double c, double s)
	{
		for (int i = 0; i < p.length; i++)
		{
			double a = p[i], b = q[i];
			p[i] = c * a - s * b;
			q[i] = s * a + c * b;
		}
	}

	/** Largest of w times eps: values at or below it count as zero. */
	static double threshold(double[] w, int n, double eps)
	{
		double max = 0;
		for (int k = 0; k < n; k++)
			max = Math.max(max, Math.abs(w[k]));
		return max * eps;
	}

	/**
	 * SVD of a[x][y] = get(x, y) as a = U diag(w) transpose(V): this matrix becomes U (U.get(x, k)),
	 * w[k] holds singular value k and V.get(y, k) the right vectors, height by height.
	 */
	public boolean svdcmp(BigMat v, double[] w)
	{
		double[][] cols = new double[height][width];
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				cols[y][x] = data[x][y];
		double[][] vv = new double[height][height];
		boolean ok = svd(cols, w, vv);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				data[x][y] = cols[y][x];
		v.width = height;
		v.height = height;
		v.data = vv;
		return ok;
	}

	/**
	 * After svdcmp, solves sum over y of a[x][y] * out[y] = b[x] in the least squares sense.
	 */
	public void svbksb(double[] w, BigMat v, double[] b, double[] out, double eps)
	{
		double thresh = threshold(w, height, eps);
		double[] tmp = new double[height];
		for (int k = 0; k < height; k++)
			if (w[k] > thresh)
			{
				double sum = 0;
				for (int x = 0; x < width; x++)
					sum += data[x][k] * b[x];
				tmp[k] = sum / w[k];
			}
		for (int j = 0; j < height; j++)
			out[j] = dotProduct(v.data[j], tmp);
	}

	/**
	 * svdcmp of the matrix as multiply sees it (rows are y): afterwards get(k, y) is component y
	 * of left vector k, w[k] singular value k and V.get(x, k) the right vectors, width by width.
	 */
	public boolean svdcmpt(BigMat v, double[] w)
	{
		double[][] vv = new double[width][width];
		boolean ok = svd(data, w, vv);
		v.width = width;
		v.height = width;
		v.data = vv;
		return ok;
	}

	/**
	 * After svdcmpt, the least squares X of this * X = b, one column of X for each column of b.
	 */
	public BigMat svbksbt(double[] w, BigMat v, BigMat b, double eps)
	{
		double thresh = threshold(w, width, eps);
		BigMat r = new BigMat(b.width, width);
		double[] tmp = new double[width];
		for (int c = 0; c < b.width; c++)
		{
			for (int k = 0; k < width; k++)
				tmp[k] = (w[k] > thresh) ? dotProduct(data[k], b.data[c]) / w[k] : 0;
			for (int j = 0; j < width; j++)
				r.data[c][j] = dotProduct(v.data[j], tmp);
		}
		return r;
	}

	/**
	 * The transpose of the pseudo-inverse, by SVD; see the class comment.
	 */
	public BigMat invertSVD(double eps)
	{
		BigMat u = copy();
		BigMat v = new BigMat();
		double[] w = new double[height];
		u.svdcmp(v, w);
		double thresh = threshold(w, height, eps);
		BigMat r = new BigMat(width, height);
		for (int k = 0; k < height; k++)
		{
			if (w[k] <= thresh)
				continue;
			for (int x = 0; x < width; x++)
			{
				double ux = u.data[x][k] / w[k];
				for (int y = 0; y < height; y++)
					r.data[x][y] += ux * v.data[y][k];
			}
		}
		return r;
	}

	/**
	 * Inverse of this symmetric matrix through jacobi, eigenvalues at or below eps times the
	 * largest (in size) left out.
	 */
	public BigMat invertJacobi(double eps)
	{
		double[] d = new double[width];
		BigMat v = new BigMat(width, width);
		jacobi(d, v, new int[1]);
		double thresh = threshold(d, width, eps);
		BigMat r = new BigMat(width, width);
		for (int k = 0; k < width; k++)
		{
			if (Math.abs(d[k]) <= thresh)
				continue;
			for (int x = 0; x < width; x++)
			{
				double vx = v.data[x][k] / d[k];
				for (int y = 0; y < width; y++)
					r.data[x][y] += vx * v.data[y][k];
			}
		}
		return r;
	}

	/** A number as plain decimal text, never in exponent form. */
	static String format(double v)
	{
		if (Double.isNaN(v) || Double.isInfinite(v))
			return Double.toString(v);
		return BigDecimal.valueOf(v).toPlainString();
	}

	String toText()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(width).append(' ').append(height).append('\n');
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
				sb.append(x > 0 ? " " : "").append(format(data[x][y]));
			sb.append('\n');
		}
		return sb.toString();
	}

	public boolean write(PrintStream out)
	{
		out.print(toText());
		return !out.checkError();
	}

	public void write(StringBuffer sb)
	{
		sb.append(toText());
	}

	public boolean write(String file)
	{
		try (PrintStream ps = new PrintStream(file))
		{
			return write(ps);
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
	}

	static double nextNumber(StreamTokenizer st) throws IOException
	{
		do
		{
			if (st.nextToken() == StreamTokenizer.TT_EOF)
				throw new IOException("Matrix data ends early");
		}
		while (st.ttype != StreamTokenizer.TT_NUMBER);
		return st.nval;
	}

	/**
	 * Reads the text form; tokens that are not numbers (commas, line ends) are skipped.
	 */
	public boolean read(StreamTokenizer st)
	{
		try
		{
			int w = (int) nextNumber(st);
			int h = (int) nextNumber(st);
			setSize(w, h);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					data[x][y] = nextNumber(st);
			return true;
		}
		catch (IOException | BigMatException e)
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
	 * Reads the text form a byte at a time, so the stream is left just after the matrix.
	 */
	public boolean read(final DataInputStream in)
	{
		return read(new StreamTokenizer(byteReader(in)));
	}

	/**
	 * A Reader that takes one byte at a time from in, so that text read through it leaves the
	 * stream just after what was read (Tensor reads its text form the same way).
	 */
	public static Reader byteReader(final DataInputStream in)
	{
		return new Reader()
		{
			public int read(char[] buf, int off, int len) throws IOException
			{
				if (len == 0)
					return 0;
				int c = in.read();
				if (c < 0)
					return -1;
				buf[off] = (char) c;
				return 1;
			}

			public void close()
			{
			}
		};
	}

	/**
	 * Big-endian: width, height, then the values row by row.
	 */
	public void writeBinary(DataOutputStream out) throws IOException
	{
		out.writeInt(width);
		out.writeInt(height);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				out.writeDouble(data[x][y]);
	}

	public void readBinary(DataInputStream in) throws IOException
	{
		int w = in.readInt();
		int h = in.readInt();
		width = w;
		height = h;
		data = new double[w][h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				data[x][y] = in.readDouble();
	}
}
