package Braratia;

import Braratia.DataBase.iniFile;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Principal component analysis of a set of vectors: the eigenvalues (largest first) and unit
 * eigenvectors of their covariance, of which the first getCount() are used. Also builds the
 * shape model of a set of templates and the vector sets of the tensor tools.
 * <p>
 * File forms. Binary (writeBinary, readBinary): with DataOutputStream, int size, int n, the n
 * eigenvalues as doubles, then the n components of size doubles each. Text (readText, the model
 * the applets load): the same numbers in the same order as text separated by white space:
 * size, n, the n eigenvalues, then the n components.
 */
public class PCA
{
	int size = 0; // length of the vectors
	int count = 0; // number of components in use
	double[] d = new double[0]; // eigenvalues, largest first
	double[][] comp = new double[0][]; // comp[k] is the unit eigenvector paired with d[k]

	public PCA()
	{
	}

	/**
	 * Reads one number. StreamTokenizer reads 1.0E-4 as the number 1.0 and the word E-4 (or E, +
	 * and 4 for 1.0e+4), so an exponent that follows is read into the value too.
	 */
	public static double readDouble(StreamTokenizer st) throws IOException
	{
		st.nextToken();
		double v = st.nval;
		if (st.nextToken() != StreamTokenizer.TT_WORD
				|| !st.sval.matches("[eE](-?[0-9]+)?"))
		{
			st.pushBack();
			return v;
		}
		String exp = st.sval.substring(1);
		if (exp.length() == 0)
		{
			if (st.nextToken() == '+')
				st.nextToken();
			exp = "" + (int) st.nval;
		}
		return Double.parseDouble(v + "E" + exp);
	}

	/**
	 * Sorts the n values from start into descending order, moving the entries of order with them.
	 */
	public static void quickSort(double[] d, int[] order, int start, int n)
	{
		if (n < 2)
			return;
		double pivot = d[start + n / 2];
		int i = start, j = start + n - 1;
		while (i <= j)
		{
			while (d[i] > pivot)
				i++;
			while (d[j] < pivot)
				j--;
			if (i <= j)
			{
				double t = d[i];
				d[i] = d[j];
				d[j] = t;
				int o = order[i];
				order[i] = order[j];
				order[j] = o;
				i++;
				j--;
			}
		}
		quickSort(d, order, start, j - start + 1);
		quickSort(d, order, i, start + n - i);
	}

	/**
	 * Builds the model from the rows of data (one sample a row, one variable a column) and fills
	 * average with their mean. All components are kept; the count is set to those whose variance
	 * is above rounding level and returned.
	 */
	public int buildPCAandAverage(BigMat data, double[] average)
	{
		int n = data.getHeight();
		size = data.getWidth();
		for (int j = 0; j < size; j++)
		{
			average[j] = 0;
			for (int i = 0; i < n; i++)
				average[j] += data.get(j, i) / n;
		}
		BigMat covar = new BigMat(size, size);
		double norm = n > 1 ? n - 1 : 1;
		for (int j = 0; j < size; j++)
			for (int k = j; k < size; k++)
			{
				double c = 0;
				for (int i = 0; i < n; i++)
					c += (data.get(j, i) - average[j]) * (data.get(k, i) - average[k]);
				covar.put(j, k, c / norm);
				covar.put(k, j, c / norm);
			}
		BigMat V = new BigMat(size, size);
		d = new double[size];
		int[] nrot = { 0 };
		covar.jacobi(d, V, nrot);
		int[] order = new int[size];
		for (int k = 0; k < size; k++)
			order[k] = k;
		quickSort(d, order, 0, size);
		comp = new double[size][size];
		for (int k = 0; k < size; k++)
			for (int j = 0; j < size; j++)
				comp[k][j] = V.get(j, order[k]);
		count = 0;
		while (count < size && d[count] > 1e-8 * d[0])
			count++;
		return count;
	}

	/**
	 * The weights of the first getCount() components for in.
	 */
	public double[] analyse(double[] in, double[] average)
	{
		return analyse(in, average, count);
	}

	/**
	 * The weights of the first n components for in.
	 */
	public double[] analyse(double[] in, double[] average, int n)
	{
		double[] w = new double[n];
		for (int k = 0; k < n; k++)
			for (int j = 0; j < size; j++)
				w[k] += comp[k][j] * (in[j] - average[j]);
		return w;
	}

	/**
	 * The average plus the components weighted by params (one weight a component, from the first).
	 */
	public double[] reconstruct(double[] params, double[] average)
	{
		double[] out = average.clone();
		for (int k = 0; k < params.length && k < comp.length; k++)
			for (int j = 0; j < size; j++)
				out[j] += params[k] * comp[k][j];
		return out;
	}

	/**
	 * The variance along component i.
	 */
	public double getD(int i)
	{
		return d[i];
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	/**
	 * Uses the fewest components whose variances reach the fraction variance of the total. With
	 * variances 6, 3 and 1 and 0.85, that is 2.
	 */
	public void setCount(float variance)
	{
		double total = 0, var = 0;
		for (int k = 0; k < d.length; k++)
			total += d[k];
		count = 0;
		while (var < variance && count < d.length)
			var += d[count++] / total;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * The components in use, one a row.
	 */
	public BigMat getComponents()
	{
		BigMat m = new BigMat(size, count);
		for (int k = 0; k < count; k++)
			for (int j = 0; j < size; j++)
				m.put(j, k, comp[k][j]);
		return m;
	}

	/**
	 * The shape model about the vectorised template average (x, y of each point in turn), one
	 * column a parameter: the changes of the points with scale, rotation, x and y translation,
	 * then the components in use. With normalise the first four columns have unit length.
	 */
	public BigMat getComponents(double[] average, boolean normalise)
	{
		BigMat m = new BigMat(count + 4, size);
		for (int j = 0; j < size; j += 2)
		{
			double[][] pose = { { average[j], average[j + 1] }, { -average[j + 1], average[j] }, { 1, 0 }, { 0, 1 } };
			for (int p = 0; p < 4; p++)
			{
				m.put(p, j, pose[p][0]);
				m.put(p, j + 1, pose[p][1]);
			}
		}
		for (int p = 0; p < 4 && normalise; p++)
		{
			double len = 0;
			for (int j = 0; j < size; j++)
				len += m.get(p, j) * m.get(p, j);
			for (int j = 0; j < size; j++)
				m.put(p, j, m.get(p, j) / Math.sqrt(len));
		}
		for (int k = 0; k < count; k++)
			for (int j = 0; j < size; j++)
				m.put(k + 4, j, comp[k][j]);
		return m;
	}

	/**
	 * Reads the model from the first block of type PCA at or below the current block.
	 */
	public boolean read(iniFile file)
	{
		Vector<String> blocks = file.getBlocksByType("PCA");
		if (blocks.size() == 0)
			return false;
		file.enterBlockAbsolute(blocks.get(0));
		count = file.getInt("count");
		d = file.getVector("eigenvalues");
		BigMat m = file.getBigMat("components");
		file.leaveBlock();
		size = m.getWidth();
		comp = new double[m.getHeight()][];
		for (int k = 0; k < comp.length; k++)
			comp[k] = m.getRowCopy(k);
		return true;
	}

	/**
	 * Writes the model into the block name, of type PCA, below the current block.
	 */
	public boolean write(iniFile file, String name)
	{
		if (!file.hasBlock(name))
			file.createBlock(name, "PCA");
		file.enterBlock(name);
		file.set("count", count);
		file.set("eigenvalues", d);
		BigMat m = new BigMat(size, comp.length);
		for (int k = 0; k < comp.length; k++)
			m.setRow(k, comp[k]);
		file.set("components", m);
		file.leaveBlock();
		return true;
	}

	/**
	 * Builds the shape model of the templates and returns their average: each template is
	 * normalised onto the average as Template.getPCAandNormParameters does (normalisation 2: the
	 * rotation, scale and shift of rigidBodyFit), and the average is then the mean of the
	 * normalised templates that the components are about.
	 */
	public Template build(ArrayList<Template> templates, int normalisation, int[] normPoints)
	{
		Template average = templates.get(0).clone();
		average.average(templates, normalisation, normPoints);
		double[] av = average.vectorise(false);
		BigMat data = new BigMat(av.length, templates.size());
		for (int i = 0; i < templates.size(); i++)
		{
			Template t = templates.get(i).clone();
			t.transform(t.normalisationMatrix(average, normalisation, normPoints));
			data.setRow(i, t.vectorise(false));
		}
		buildPCAandAverage(data, av);
		average.unvectorise(av);
		return average;
	}

	/**
	 * Reads a model written by writeBinary and uses the components that explain the fraction
	 * variance of the total.
	 */
	public boolean readBinary(String name, double variance)
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(name)))
		{
			size = in.readInt();
			int n = in.readInt();
			d = new double[n];
			comp = new double[n][size];
			for (int k = 0; k < n; k++)
				d[k] = in.readDouble();
			for (int k = 0; k < n; k++)
				for (int j = 0; j < size; j++)
					comp[k][j] = in.readDouble();
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
		setCount((float) variance);
		return true;
	}

	/**
	 * Writes every component, in the binary form of the class comment.
	 */
	public boolean writeBinary(String name)
	{
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(name)))
		{
			out.writeInt(size);
			out.writeInt(comp.length);
			for (int k = 0; k < comp.length; k++)
				out.writeDouble(d[k]);
			for (int k = 0; k < comp.length; k++)
				for (int j = 0; j < size; j++)
					out.writeDouble(comp[k][j]);
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
		return true;
	}

	/**
	 * Reads a model in the text form of the class comment and uses all its components.
	 */
	public boolean readText(URL url)
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream())))
		{
			StreamTokenizer st = new StreamTokenizer(reader);
			st.parseNumbers();
			size = (int) readDouble(st);
			count = (int) readDouble(st);
			d = new double[count];
			comp = new double[count][size];
			for (int k = 0; k < count; k++)
				d[k] = readDouble(st);
			for (int k = 0; k < count; k++)
				for (int j = 0; j < size; j++)
					comp[k][j] = readDouble(st);
		}
		catch (IOException e)
		{
			System.out.println(e);
			return false;
		}
		return true;
	}

	/**
	 * Reads the vector sets of name (see getVectorSet) and builds this model of how the vectors
	 * vary about their own set's mean, with the components that explain the fraction variance.
	 * Returns the sets made to match the first: for each of its vectors, in order, each set gives
	 * its vector nearest to it in the weights of the model.
	 */
	public Vector<ArrayList<double[]>> makeMatchingVectorSets(String name, double variance)
	{
		Vector<ArrayList<double[]>> sets = getVectorSet(name);
		ArrayList<double[]> rows = new ArrayList<double[]>();
		ArrayList<double[]> means = new ArrayList<double[]>();
		for (ArrayList<double[]> set : sets)
		{
			double[] m = mean(set);
			means.add(m);
			for (double[] v : set)
				rows.add(subtract(v, m));
		}
		buildPCAandAverage(toBigMat(rows), new double[rows.get(0).length]);
		setCount((float) variance);
		double[] zero = new double[size];
		Vector<ArrayList<double[]>> matched = new Vector<ArrayList<double[]>>();
		for (int s = 0; s < sets.size(); s++)
		{
			ArrayList<double[]> set = new ArrayList<double[]>();
			for (double[] r : sets.get(0))
			{
				double[] wr = analyse(subtract(r, means.get(0)), zero);
				double best = Double.MAX_VALUE;
				double[] nearest = null;
				for (double[] v : sets.get(s))
				{
					double[] w = analyse(subtract(v, means.get(s)), zero);
					double dist = 0;
					for (int k = 0; k < w.length; k++)
						dist += (w[k] - wr[k]) * (w[k] - wr[k]);
					if (dist < best)
					{
						best = dist;
						nearest = v;
					}
				}
				set.add(nearest);
			}
			matched.add(set);
		}
		return matched;
	}

	/**
	 * Reads vector sets. name is a list of set files, one a line, relative to the list's folder;
	 * each set file holds one vector a line, its values separated by commas or spaces. Blank
	 * lines are skipped.
	 */
	public static Vector<ArrayList<double[]>> getVectorSet(String name)
	{
		Vector<ArrayList<double[]>> sets = new Vector<ArrayList<double[]>>();
		try (BufferedReader list = new BufferedReader(new FileReader(name)))
		{
			String line;
			while ((line = list.readLine()) != null)
			{
				if (line.trim().length() == 0)
					continue;
				ArrayList<double[]> set = new ArrayList<double[]>();
				try (BufferedReader in = new BufferedReader(new FileReader(new File(new File(name).getAbsoluteFile().getParent(), line.trim()))))
				{
					String vline;
					while ((vline = in.readLine()) != null)
					{
						if (vline.trim().length() == 0)
							continue;
						String[] values = vline.trim().split("[\\s,]+");
						double[] v = new double[values.length];
						for (int k = 0; k < v.length; k++)
							v[k] = Double.parseDouble(values[k]);
						set.add(v);
					}
				}
				sets.add(set);
			}
		}
		catch (IOException e)
		{
			System.out.println(e);
		}
		return sets;
	}

	/**
	 * Builds the matrix that splits a vector into the parameters of its variation within its set
	 * and of the variation between sets: its rows are first the components of the vectors about
	 * their set means, with the between-set directions taken out, then the components of the set
	 * means. Multiplying a vector by it gives both parts.
	 */
	public static BigMat buildSplitModel(Vector<ArrayList<double[]>> sets)
	{
		ArrayList<double[]> means = new ArrayList<double[]>();
		for (ArrayList<double[]> set : sets)
			means.add(mean(set));
		PCA between = new PCA();
		between.buildPCAandAverage(toBigMat(means), new double[means.get(0).length]);
		ArrayList<double[]> rows = new ArrayList<double[]>();
		for (int s = 0; s < sets.size(); s++)
			for (double[] v : sets.get(s))
			{
				double[] r = subtract(v, means.get(s));
				double[] w = between.analyse(r, new double[r.length]);
				rows.add(subtract(r, between.reconstruct(w, new double[r.length])));
			}
		PCA within = new PCA();
		within.buildPCAandAverage(toBigMat(rows), new double[rows.get(0).length]);
		BigMat m = new BigMat(within.size, within.count + between.count);
		for (int k = 0; k < within.count; k++)
			m.setRow(k, within.comp[k]);
		for (int k = 0; k < between.count; k++)
			m.setRow(within.count + k, between.comp[k]);
		return m;
	}

	static double[] mean(ArrayList<double[]> set)
	{
		double[] m = new double[set.get(0).length];
		for (double[] v : set)
			for (int j = 0; j < m.length; j++)
				m[j] += v[j] / set.size();
		return m;
	}

	static double[] subtract(double[] a, double[] b)
	{
		double[] r = new double[a.length];
		for (int j = 0; j < r.length; j++)
			r[j] = a[j] - b[j];
		return r;
	}

	static BigMat toBigMat(ArrayList<double[]> rows)
	{
		BigMat m = new BigMat(rows.get(0).length, rows.size());
		for (int i = 0; i < rows.size(); i++)
			m.setRow(i, rows.get(i));
		return m;
	}
}
