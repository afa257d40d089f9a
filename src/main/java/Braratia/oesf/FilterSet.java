package Braratia.oesf;

import Braratia.BigMat;
import Braratia.Complex;
import Braratia.FloatImage;
import Braratia.Template;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

// Always 128 x 128

public class FilterSet 
	{
	ArrayList<Complex[]> filters;
	ArrayList<double[]> priors;
	ArrayList<float[]> denoms;
	ArrayList<Complex[]> nums;
	ArrayList<FloatImage> responses;
	boolean fixed = true;
	
	/**
	 * Loops elsewhere hard-code 128*128, so dim must stay 128x128.
	 */
	int[] dim = {128, 128};
	
	public FilterSet(String file) throws FileNotFoundException
		{
		filters = new ArrayList<Complex[]>();
		priors = new ArrayList<double[]>();
		denoms = new ArrayList<float[]>();
		nums = new ArrayList<Complex[]>();
		responses = new ArrayList<FloatImage>();
		read(file);
		}
				
	/**
	 * Zeroed, trainable filters: fixed is false, so update changes them.
	 */
	public FilterSet(int count)
		{
		filters = new ArrayList<Complex[]>();
		priors = new ArrayList<double[]>();
		denoms = new ArrayList<float[]>();
		nums = new ArrayList<Complex[]>();
		responses = new ArrayList<FloatImage>();
		for (int i = 0; i < count; i++)
			{
			Complex[] filt =  new Complex[dim[0]*dim[1]];
			for (int k = 0; k < (dim[0]*dim[1]); k++) filt[k] = new Complex(0,0);
			filters.add(filt);
			double[] prior =  new double[5];
			priors.add(prior);
			float[] denom =  new float[dim[0]*dim[1]];
			denoms.add(denom);
			Complex[] num =  new Complex[dim[0]*dim[1]];
			for (int k = 0; k < (dim[0]*dim[1]); k++) num[k] = new Complex(0,0);
			nums.add(num);
			FloatImage resp = new FloatImage(dim[0], dim[1]);
			responses.add(resp);
			}
		fixed = false;
		}
	
	/**
	 * denoms, nums and responses stay null here; updateResponses must run before getResponse, and
	 * update returns at once because fixed is true.
	 */
	public FilterSet(ArrayList<Complex[]> filters, ArrayList<double[]> priors)
		{
		this.filters = filters;
		this.priors = priors;
		fixed = true;
		}
			
	/**
	 * Format: a count, then per filter an image name relative to the file's folder followed by
	 * five prior numbers.
	 */
	public void read(String file) throws FileNotFoundException
		{
		File f = new File(file);
		Scanner sc = new Scanner(f);
		try
			{
		int count = sc.nextInt();
		String folder  = f.getAbsoluteFile().getParent()+File.separator;
		filters = new ArrayList<Complex[]>();
		priors = new ArrayList<double[]>();
		for (int i = 0; i < count; i++)
			{
			FloatImage fimg = new FloatImage();
			fimg.read(folder+sc.next());
			double[] pr = new double[5];
			for (int j = 0; j < 5; j++)
				pr[j] = sc.nextDouble();
			priors.add(pr);
			Complex[] filter = OESF.convert(fimg);
			Complex.fftNd(filter, dim, false); // FFT the filter
			filters.add(filter);
			float[] denom =  new float[dim[0]*dim[1]];
			denoms.add(denom);
			Complex[] num =  new Complex[dim[0]*dim[1]];
			for (int k = 0; k < (dim[0]*dim[1]); k++) num[k] = new Complex(0,0);
			nums.add(num);
			FloatImage resp = new FloatImage(dim[0], dim[1]);
			responses.add(resp);
			}
			}
		finally
			{
			sc.close();
			}
		fixed = true;
		}
		
	// Generate new filter responses for the passed image.
	public void updateResponses(FloatImage fimg)
		{
		responses = new ArrayList<FloatImage>();
		// responses.get(i) pairs with filters.get(i) and priors.get(i).
		for (int i = 0; i < filters.size(); i++)
			{
			FloatImage resp = OESF.filter(fimg, filters.get(i), this.dim);
			responses.add(resp);
			}
		}
		
	/**
	 * Finds the maximum filter response in the vicinity of the point (px, py)
	 * The response image is weighted by a gaussian prior to find the mean x, y, xx, yy, xy
	 * cqf[] is [px, py, xx, yy, xy, quality]
	 * px, py are the peak (actual) value
	 * xx, yy, xy is the covariance of the peak filter on return
	 */
	FloatImage getResponse(int i, double shrink, double[] cqf, int winSize)
		{
		// cqf needs six slots. Only prior entries 2..4 (covariance, scaled by shrink) are used;
		// the centre comes from cqf.
		double[] p = priors.get(i);
		double px = cqf[0];
		double py = cqf[1];
		double pxx = p[2]*shrink;
		double pyy = p[3]*shrink;
		double pxy = p[4]*shrink;
		double det = pxx*pyy-pxy*pxy;
		// Determinant is clamped to at least 1: pxx=pyy=0.5, pxy=0 gives 0.25, raised to 1, so
		// later divisions stay finite.
		det = det<1?1:det;
		double weight = 1.0/(Math.PI*2*Math.sqrt(det));  // Gaussian normalisation
		// Inverse of [[pxx,pxy],[pxy,pyy]] is [[pyy,-pxy],[-pxy,pxx]]/det.
		double PXX = pyy/det;  // inverse of the covariance matrix
		double PYY = pxx/det;
		double PXY = -pxy/det;
		
		double max = -1E20;
		double maxx = 0, maxy = 0;
		double mx = 0, my = 0;
		double w = 0;
		double mxx = 0;
		double myy = 0;
		double mxy = 0;
		FloatImage resp = responses.get(i);  // take the filter response by ith filter
		// winSize 21 around px 64 spans x 54..74; pixels outside 0..127 count as zero.
		int ystart = (int) (py - winSize/2);
		int xstart = (int) (px - winSize/2);
		int yend = ystart + winSize;
		int xend = xstart + winSize;
	
		// double integral in x, y 
		for (int y = ystart; y < yend; y++)
			{
			for (int x = xstart; x < xend; x++)
				{
				double v = 0;
				if ((x < 0) || (y < 0) || (x >= 128) || (y >= 128))
					v = 0;
				else
					{
					// From the canonical shape (the prior)
					double dx = x - px;
					double dy = y - py;
					double dX = PXX*dx + PXY*dy;
					double dY = PXY*dx + PYY*dy;
					double d = -.5*(dx*dX+dy*dY);
					v = resp.get_nocheck(x, y)*Math.exp(d)*weight;  // weighted
					}
				// Negative responses are clamped so weights never cancel and w stays non-negative.
				if (v < 0) v = 0;
				mx += v*x;
				my += v*y;
				w += v;
				mxx += v*x*x;
				myy += v*y*y;
				mxy += v*x*y;
				if (v > max)
					{
					max = v;
					maxx = x;
					maxy = y;
					}
				}
			}
		// An all-zero window gives zero moments instead of NaN, and the peak falls on the window's
		// first pixel with quality 0.
		if (w == 0)
			w = 1;
		mx/=w;
		my/=w;
		mxx/=w;
		myy/=w;
		mxy/=w;
		// Variance as E[x^2]-E[x]^2, and likewise for covariance.
		mxx -= mx*mx;
		myy -= my*my;
		mxy -= mx*my;
		
		cqf[0] = maxx;
		cqf[1] = maxy;
		cqf[2] = mxx;
		cqf[3] = myy;
		cqf[4] = mxy;
		cqf[5] = max;
		return resp;
		}
		
	/*
	 * data is an image in the frequency domain
	 */
	void update(Complex[] data, Template tem, double a)
		{
		if (fixed) return;  // no change
		// Template point k trains filter k, so the template may not have more points than there
		// are filters.
		for (int k = 0; k < tem.size(); k++)
			{
			Point2D.Float p = tem.getPoint(k);
			Complex[] resp = Complex.fftNd(OESF.getResponse(p.x, p.y, dim), dim, false);  // the desired response in the frequency domain, like data
			float[] denom = denoms.get(k);  // get the denominator for kth filter
			Complex[] num = nums.get(k);
			for (int i = 0; i < (128*128); i++)
				{
				// update = y
				// denominator = sum (xx) = sum (x*conj(x))
				// numerator = sum (yx*) = sum (y * conj(x))
				// summation i = 0..n
				denom[i] = (float) (a*denom[i] + (1-a)*data[i].magnitudeSquared()); 
				num[i] = num[i].multiply(new Complex(a, 0));
				num[i] = num[i].add(resp[i].multiply(data[i].conjugate()).multiply(new Complex(1-a, 0)));
				}
			Complex[] filter = filters.get(k); // filter for the kth landmark
			for (int i = 0; i < num.length; i++) 
				{
				// Filter arrays change in place, so arrays already returned by getFilter see the
				// update.
				filter[i].x = num[i].x/denom[i];
				filter[i].y = num[i].y/denom[i];
				}			
			}
		}
	
	public Complex[] getFilter(int i)
		{
		return filters.get(i);
		}

	/**
	 * Does not grow denoms, nums or responses.
	 */
	public void addFilter(Complex[] filt, double[] prior)
		{
		this.filters.add(filt);
		this.priors.add(prior);
		}
		
	public ArrayList<double[]> getPriors()
		{
		return priors;
		}
	
	/**
	 * Projects a transformed copy of t3d; each visible landmark keeps its view-0 covariance and
	 * takes its position from the next projected point.
	 */
	public void initialisePriors(Template3D t3d, BigMat R, double[] T, double scale, ArrayList<double[]> priorsView0, ArrayList<Boolean> visible)
		{
		Template3D result = new Template3D();
		result.copy(t3d);
		result.transform(R, T, scale);
		// keep the visible ones
		Template tem = ORASM3D.to2D(result, visible);  // transposing to other view
		// now build priors
		priors = new ArrayList<double[]>();  // replace existing priors
		int l = 0;
		// l advances only on visible landmarks, so hidden ones leave no prior.
		for (int i = 0; i < visible.size(); i++)
			{
			if (visible.get(i))
				{
				double[] prior = new double[5];
				for (int k=2;k<5;k++)  //covariance
					prior[k] = (priorsView0.get(i))[k];
				Point2D.Float p = tem.getPoint(l);
				prior[0] = p.x;
				prior[1] = p.y;
				priors.add(prior);
				l++;
				}	
			}
		}
	}
