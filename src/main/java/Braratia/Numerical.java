package Braratia;

import weka.core.Statistics;

/**
 * Numerical helpers for the statistics in Gaussian.
 */
public class Numerical
{
	/**
	 * The regularised incomplete beta function I_x(a, b).
	 */
	public static double betai(double a, double b, double x)
	{
		return Statistics.incompleteBeta(a, b, x);
	}
}
