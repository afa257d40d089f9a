package Braratia;

import java.util.Random;
import java.util.Vector;

/**
 * Mixture of Gaussians fitted to samples (double[] each) by expectation maximisation.
 */
public class GMM
{
	// Variances are kept at or above the spread Gaussian.build gives a lone sample, so that a
	// cluster on one sample or on a line of samples keeps an area.
	static final double MIN_VARIANCE = 40;
	static Random rand = new Random();
	int count;
	Gaussian[] clusters; // null where a cluster lost all its samples
	double[] weights;

	public GMM(int count)
	{
		this.count = count;
		clusters = new Gaussian[count];
		weights = new double[count];
	}

	public int getCount()
	{
		return count;
	}

	public Gaussian getCluster(int i)
	{
		return clusters[i];
	}

	public double getWeight(int i)
	{
		return weights[i];
	}

	/**
	 * Fits the mixture from a random start: each cluster is seeded by a different random sample and
	 * first takes the samples nearest to it. Each run starts afresh, so repeated runs can differ.
	 * Returns for each sample a double[count] holding the share of it each cluster takes.
	 */
	public Vector<double[]> EM(Vector samples)
	{
		int n = samples.size();
		int dim = ((double[]) samples.elementAt(0)).length;
		int[] order = new int[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		for (int j = 0; j < count && j < n; j++)
		{
			int k = j + rand.nextInt(n - j);
			int t = order[j];
			order[j] = order[k];
			order[k] = t;
		}
		Vector<double[]> resp = new Vector<double[]>();
		for (int i = 0; i < n; i++)
		{
			double[] x = (double[]) samples.elementAt(i);
			int best = 0;
			double bestDist = Double.MAX_VALUE;
			for (int j = 0; j < count; j++)
			{
				double[] seed = (double[]) samples.elementAt(order[j % n]);
				double dist = 0;
				for (int d = 0; d < dim; d++)
					dist += (x[d] - seed[d]) * (x[d] - seed[d]);
				if (dist < bestDist)
				{
					bestDist = dist;
					best = j;
				}
			}
			double[] r = new double[count];
			r[best] = 1;
			resp.add(r);
		}

		for (int it = 0; it < 100; it++)
		{
			// M step: weighted Gaussians from the current shares
			for (int j = 0; j < count; j++)
			{
				Gaussian g = new Gaussian(dim);
				double total = g.build(samples, resp, j);
				if (!(total > 0))
				{
					clusters[j] = null;
					weights[j] = 0;
					continue;
				}
				double[] diag = g.getDiag();
				for (int d = 0; d < dim; d++)
					if (diag[d] < MIN_VARIANCE)
						diag[d] = MIN_VARIANCE;
				clusters[j] = g;
				weights[j] = total / n;
			}
			// E step: each sample shared in proportion to weight times density
			double change = 0;
			for (int i = 0; i < n; i++)
			{
				double[] x = (double[]) samples.elementAt(i);
				double[] r = resp.elementAt(i);
				double[] p = new double[count];
				double sum = 0;
				for (int j = 0; j < count; j++)
				{
					p[j] = weights[j] * density(j, x);
					sum += p[j];
				}
				if (sum == 0)
				{
					// too far from every cluster for the densities: give it to the nearest mean
					int best = -1;
					for (int j = 0; j < count; j++)
						if (clusters[j] != null && (best < 0 || clusters[j].squaredMeanDistance(x) < clusters[best].squaredMeanDistance(x)))
							best = j;
					p[best] = sum = 1;
				}
				for (int j = 0; j < count; j++)
				{
					change = Math.max(change, Math.abs(p[j] / sum - r[j]));
					r[j] = p[j] / sum;
				}
			}
			if (change < 1e-4)
				break;
		}
		return resp;
	}

	double density(int j, double[] x)
	{
		if (clusters[j] == null)
			return 0;
		try
		{
			return clusters[j].probability(x);
		}
		catch (BigMatException e)
		{
			return 0;
		}
	}

	/**
	 * The log-likelihood of the samples under this mixture: higher means a better fit.
	 */
	public double prob_sample_given_GMM(Vector samples)
	{
		double sum = 0;
		for (int i = 0; i < samples.size(); i++)
		{
			double[] x = (double[]) samples.elementAt(i);
			double p = 0;
			for (int j = 0; j < count; j++)
				p += weights[j] * density(j, x);
			sum += Math.log(p);
		}
		return sum;
	}
}
