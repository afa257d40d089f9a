package Braratia;

import java.util.Random;

/**
 * Function minimisation for the model fitting and registration classes, which extend it and give
 * func() and onIteration(). powell() is Powell's direction-set method, with a Brent line search
 * along each direction; spsa() is simultaneous perturbation stochastic approximation, which needs
 * two function values an iteration whatever the number of parameters. Both change the parameters
 * in place.
 */
public abstract class Powell
{
	static final double GOLD = 0.381966011250105, TINY = 1.0e-20;

	Random random = new Random();

	/** The function to minimise. */
	public abstract double func(double[] params);

	/** Called with the current parameters after each iteration. */
	public abstract void onIteration(double[] params);

	/**
	 * Minimises from p along the directions xi[0..n-1] (the rows), which are updated as the
	 * search goes. Stops when an iteration lowers the value by less than ftol relatively. iter[0]
	 * receives the iteration count and fret[0] the final value.
	 */
	public void powell(double[] p, double[][] xi, int n, double ftol, int[] iter, double[] fret, int itmax) throws PowellException
	{
		double[] pt = p.clone();
		fret[0] = func(p);
		for (iter[0] = 1;; iter[0]++)
		{
			double fp = fret[0], del = 0.0;
			int ibig = 0;
			for (int i = 0; i < n; i++)
			{
				double fptt = fret[0];
				fret[0] = lineMinimise(p, xi[i], n);
				if (fptt - fret[0] > del)
				{
					del = fptt - fret[0];
					ibig = i;
				}
			}
			onIteration(p);
			if (2.0 * (fp - fret[0]) <= ftol * (Math.abs(fp) + Math.abs(fret[0])) + TINY)
				return;
			if (iter[0] >= itmax)
				throw new PowellException("Powell exceeded " + itmax + " iterations");
			double[] ptt = new double[n], xit = new double[n];
			for (int j = 0; j < n; j++)
			{
				ptt[j] = 2.0 * p[j] - pt[j];
				xit[j] = p[j] - pt[j];
				pt[j] = p[j];
			}
			double fptt = func(ptt);
			if (fptt < fp)
			{
				double t = 2.0 * (fp - 2.0 * fret[0] + fptt) * (fp - fret[0] - del) * (fp - fret[0] - del)
						- del * (fp - fptt) * (fp - fptt);
				if (t < 0.0)
				{
					fret[0] = lineMinimise(p, xit, n);
					xi[ibig] = xi[n - 1];
					xi[n - 1] = xit;
				}
			}
		}
	}

	/** Powell's method starting from the unit directions. */
	public void powell(double[] p, double ftol, int[] iter, int itmax) throws PowellException
	{
		double[][] xi = new double[p.length][p.length];
		for (int i = 0; i < p.length; i++)
			xi[i][i] = 1.0;
		powell(p, xi, p.length, ftol, iter, new double[1], itmax);
	}

	/**
	 * SPSA: theta moves against a gradient estimated from two values at theta +/- c_k*delta, with
	 * a random +/-1 delta, gain a_k = a/(k+1+A)^alpha and perturbation c_k = c/(k+1)^gamma.
	 * The estimate is divided by its largest component, so a step moves each parameter by a_k
	 * whatever the scale of the function. Stops after maxIt iterations or when a step is shorter
	 * than tol.
	 */
	public void spsa(double[] theta, double a, double c, double A, double alpha, double gamma, double tol, int maxIt)
	{
		int n = theta.length;
		double[] plus = new double[n], minus = new double[n], delta = new double[n];
		for (int k = 0; k < maxIt; k++)
		{
			double ak = a / Math.pow(k + 1 + A, alpha);
			double ck = c / Math.pow(k + 1, gamma);
			for (int i = 0; i < n; i++)
			{
				delta[i] = random.nextBoolean() ? 1.0 : -1.0;
				plus[i] = theta[i] + ck * delta[i];
				minus[i] = theta[i] - ck * delta[i];
			}
			double diff = Math.signum(func(plus) - func(minus)), step = 0.0;
			for (int i = 0; i < n; i++)
			{
				double s = ak * diff / delta[i];
				theta[i] -= s;
				step += s * s;
			}
			onIteration(theta);
			if (Math.sqrt(step) < tol)
				return;
		}
	}

	/** f at p + t*dir. */
	double along(double[] p, double[] dir, int n, double t)
	{
		double[] x = p.clone();
		for (int j = 0; j < n; j++)
			x[j] += t * dir[j];
		return func(x);
	}

	/**
	 * Moves p to the minimum of func along dir, found by bracketing and Brent's method, scales
	 * dir by the step taken and returns the value there.
	 */
	double lineMinimise(double[] p, double[] dir, int n)
	{
		// bracket a minimum: a < b < c with f(b) below f(a) and f(c)
		double a = 0.0, b = 1.0, fa = along(p, dir, n, a), fb = along(p, dir, n, b);
		if (fb > fa)
		{
			double t = a; a = b; b = t;
			t = fa; fa = fb; fb = t;
		}
		double c = b + 1.618034 * (b - a), fc = along(p, dir, n, c);
		for (int k = 0; fb > fc && k < 100; k++)
		{
			a = b; fa = fb;
			b = c; fb = fc;
			c = b + 1.618034 * (b - a);
			fc = along(p, dir, n, c);
		}
		// Brent: golden sections, with parabolic steps where they behave
		double lo = Math.min(a, c), hi = Math.max(a, c);
		double x = b, w = b, v = b, fx = fb, fw = fb, fv = fb, d = 0.0, e = 0.0;
		for (int it = 0; it < 100; it++)
		{
			double xm = 0.5 * (lo + hi), tol1 = 2.0e-4 * Math.abs(x) + 1.0e-10, tol2 = 2.0 * tol1;
			if (Math.abs(x - xm) <= tol2 - 0.5 * (hi - lo))
				break;
			boolean golden = true;
			if (Math.abs(e) > tol1)
			{
				double r = (x - w) * (fx - fv), q = (x - v) * (fx - fw), pp = (x - v) * q - (x - w) * r;
				q = 2.0 * (q - r);
				if (q > 0.0)
					pp = -pp;
				q = Math.abs(q);
				if (Math.abs(pp) < Math.abs(0.5 * q * e) && pp > q * (lo - x) && pp < q * (hi - x))
				{
					e = d;
					d = pp / q;
					double u = x + d;
					if (u - lo < tol2 || hi - u < tol2)
						d = xm >= x ? tol1 : -tol1;
					golden = false;
				}
			}
			if (golden)
			{
				e = x >= xm ? lo - x : hi - x;
				d = GOLD * e;
			}
			double u = Math.abs(d) >= tol1 ? x + d : x + (d >= 0 ? tol1 : -tol1);
			double fu = along(p, dir, n, u);
			if (fu <= fx)
			{
				if (u >= x) lo = x; else hi = x;
				v = w; fv = fw;
				w = x; fw = fx;
				x = u; fx = fu;
			}
			else
			{
				if (u < x) lo = u; else hi = u;
				if (fu <= fw || w == x)
				{
					v = w; fv = fw;
					w = u; fw = fu;
				}
				else if (fu <= fv || v == x || v == w)
				{
					v = u; fv = fu;
				}
			}
		}
		for (int j = 0; j < n; j++)
		{
			dir[j] *= x;
			p[j] += dir[j];
		}
		return fx;
	}
}
