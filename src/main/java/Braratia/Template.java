package Braratia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * An ordered list of landmark points on a face with the contours drawn through them.
 * <p>
 * File forms, text with numbers separated by white space:
 * <ul>
 * <li>.tem (read, write, and read(DataInputStream) for the same text from a stream): the point
 * count, one "x y" line per point, then the contour count and one line per contour holding its
 * point count and its point indices. A file that ends after the points has no contours.</li>
 * <li>.pts (readPTS): "version: 1", "n_points: N", "{", N "x y" lines, "}".</li>
 * <li>.dat (readDAT): the .tem layout with y measured up from the bottom of the image. In a DAT
 * template the last two contours are the inner upper and lower lip, each running from one mouth
 * corner to the other (fixDatMouth).</li>
 * </ul>
 * Samples are the midpoints of the contour segments; getPoints(true) gives them after the points
 * so that warps follow the contours. They are recalculated by the members here that move points;
 * after moving points through getPoint(), call recalculateContours().
 * <p>
 * Matrices are float[3][2]: a point (x,y) goes to (x*m[0][0]+y*m[1][0]+m[2][0],
 * x*m[0][1]+y*m[1][1]+m[2][1]).
 */
public class Template implements Vectorisable
{
	Vector<Point2D.Float> points = new Vector<Point2D.Float>();
	ArrayList<int[]> contours = new ArrayList<int[]>();
	Vector<Point2D.Float> samples = new Vector<Point2D.Float>();

	public Template()
	{
	}

	public int size()
	{
		return points.size();
	}

	public Point2D.Float getPoint(int i)
	{
		return points.get(i);
	}

	/** The points themselves: changes to the list change the template. */
	public Vector<Point2D.Float> getPoints()
	{
		return points;
	}

	/** The points, followed by the contour samples when sample is true. */
	public Vector<Point2D.Float> getPoints(boolean sample)
	{
		Vector<Point2D.Float> v = new Vector<Point2D.Float>(points);
		if (sample)
			v.addAll(samples);
		return v;
	}

	public void addPoint(float x, float y)
	{
		points.add(new Point2D.Float(x, y));
	}

	/** Makes this an independent copy of t. */
	public void copy(Template t)
	{
		points = new Vector<Point2D.Float>();
		for (Point2D.Float p : t.points)
			addPoint(p.x, p.y);
		contours = new ArrayList<int[]>();
		for (int[] c : t.contours)
			contours.add(c.clone());
		recalculateContours();
	}

	@Override
	public Template clone()
	{
		Template t = new Template();
		t.copy(this);
		return t;
	}

	/** Takes t's contours, so that both templates give matching samples. */
	public void copySamples(Template t)
	{
		contours = new ArrayList<int[]>();
		for (int[] c : t.contours)
			contours.add(c.clone());
		recalculateContours();
	}

	/** Recomputes the contour samples from the current points. */
	public void recalculateContours()
	{
		samples = new Vector<Point2D.Float>();
		for (int[] c : contours)
		{
			for (int j = 0; j + 1 < c.length; j++)
			{
				Point2D.Float p = points.get(c[j]), q = points.get(c[j + 1]);
				samples.add(new Point2D.Float((p.x + q.x) / 2, (p.y + q.y) / 2));
			}
		}
	}

	// ---------------------------------------------------------------- files

	/** Reads a .tem file; false if it is missing or bad. */
	public boolean read(String name)
	{
		try (Reader r = new FileReader(name))
		{
			return read(r);
		} catch (IOException e)
		{
			return false;
		}
	}

	/** Reads the .tem text from a stream, which is left open. */
	public boolean read(DataInputStream in)
	{
		try
		{
			return read(new InputStreamReader(in));
		} catch (IOException e)
		{
			return false;
		}
	}

	boolean read(Reader r) throws IOException
	{
		String[] tok = tokens(r);
		try
		{
			int k = 0;
			int n = Integer.parseInt(tok[k++]);
			Vector<Point2D.Float> pts = new Vector<Point2D.Float>();
			for (int i = 0; i < n; i++)
				pts.add(new Point2D.Float(Float.parseFloat(tok[k++]), Float.parseFloat(tok[k++])));
			ArrayList<int[]> cons = new ArrayList<int[]>();
			int nc = k < tok.length ? Integer.parseInt(tok[k++]) : 0;
			for (int i = 0; i < nc; i++)
			{
				int[] c = new int[Integer.parseInt(tok[k++])];
				for (int j = 0; j < c.length; j++)
				{
					c[j] = Integer.parseInt(tok[k++]);
					if (c[j] < 0 || c[j] >= n)
						return false;
				}
				cons.add(c);
			}
			points = pts;
			contours = cons;
			recalculateContours();
			return true;
		} catch (RuntimeException e)
		{
			return false;
		}
	}

	/* All white-space separated words of a text */
	static String[] tokens(Reader r) throws IOException
	{
		BufferedReader br = new BufferedReader(r);
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null)
			sb.append(line).append('\n');
		String s = sb.toString().trim();
		return s.length() == 0 ? new String[0] : s.split("\\s+");
	}

	/** Writes the .tem form; false if the file can't be written. */
	public boolean write(String name)
	{
		try
		{
			PrintStream ps = new PrintStream(name);
			write(ps);
			ps.close();
			return !ps.checkError();
		} catch (IOException e)
		{
			return false;
		}
	}

	public void write(PrintStream ps)
	{
		ps.println(points.size());
		for (Point2D.Float p : points)
			ps.println(p.x + " " + p.y);
		ps.println(contours.size());
		for (int[] c : contours)
		{
			ps.print(c.length);
			for (int i : c)
				ps.print(" " + i);
			ps.println();
		}
		ps.flush();
	}

	/** Reads the points of a .pts file; false if it is missing or bad. */
	public boolean readPTS(String name)
	{
		try (Reader r = new FileReader(name))
		{
			String[] tok = tokens(r);
			int k = Arrays.asList(tok).indexOf("n_points:");
			int n = Integer.parseInt(tok[k + 1]);
			k = Arrays.asList(tok).indexOf("{") + 1;
			if (k == 0 || !tok[k + 2 * n].equals("}"))
				return false;
			Vector<Point2D.Float> pts = new Vector<Point2D.Float>();
			for (int i = 0; i < n; i++)
				pts.add(new Point2D.Float(Float.parseFloat(tok[k + 2 * i]), Float.parseFloat(tok[k + 2 * i + 1])));
			points = pts;
			contours = new ArrayList<int[]>();
			recalculateContours();
			return true;
		} catch (IOException | RuntimeException e)
		{
			return false;
		}
	}

	/** Reads a .dat file, whose y is measured from the bottom of an image of the given height. */
	public boolean readDAT(String name, int imageHeight)
	{
		if (!read(name))
			return false;
		for (Point2D.Float p : points)
			p.y = imageHeight - p.y;
		recalculateContours();
		return true;
	}

	/**
	 * Closes a mouth whose lips cross: where a point of the lower inner lip (the last contour) lies
	 * above its partner on the upper inner lip (the contour before), both go to their midpoint.
	 */
	public void fixDatMouth()
	{
		if (contours.size() < 2)
			return;
		int[] upper = contours.get(contours.size() - 2), lower = contours.get(contours.size() - 1);
		for (int i = 0; i < Math.min(upper.length, lower.length); i++)
		{
			Point2D.Float u = points.get(upper[i]), l = points.get(lower[i]);
			if (l.y < u.y)
			{
				u.setLocation((u.x + l.x) / 2, (u.y + l.y) / 2);
				l.setLocation(u);
			}
		}
		recalculateContours();
	}

	// ---------------------------------------------------------------- drawing and geometry

	/** Draws the contours and the points, offset by (x,y). */
	public void draw(Graphics g, int x, int y)
	{
		for (int[] c : contours)
		{
			for (int j = 0; j + 1 < c.length; j++)
			{
				Point2D.Float p = points.get(c[j]), q = points.get(c[j + 1]);
				g.drawLine(x + Math.round(p.x), y + Math.round(p.y), x + Math.round(q.x), y + Math.round(q.y));
			}
		}
		for (Point2D.Float p : points)
			g.drawOval(x + Math.round(p.x) - 2, y + Math.round(p.y) - 2, 4, 4);
	}

	/** Moves the origin to (x,y), then scales by sx and sy: a crop followed by a resize. */
	public void zoom(float sx, float sy, int x, int y)
	{
		for (Point2D.Float p : points)
			p.setLocation((p.x - x) * sx, (p.y - y) * sy);
		recalculateContours();
	}

	/** The smallest integer rectangle holding all points. */
	public Rectangle getBoundingBox()
	{
		float[] b = bounds();
		int x = (int) Math.floor(b[0]), y = (int) Math.floor(b[1]);
		return new Rectangle(x, y, (int) Math.ceil(b[2]) - x, (int) Math.ceil(b[3]) - y);
	}

	/* min x, min y, max x, max y of the points */
	float[] bounds()
	{
		float[] b = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (Point2D.Float p : points)
		{
			b[0] = Math.min(b[0], p.x);
			b[1] = Math.min(b[1], p.y);
			b[2] = Math.max(b[2], p.x);
			b[3] = Math.max(b[3], p.y);
		}
		return b;
	}

	/**
	 * Scales (keeping the aspect) and moves the template so that it is centred in a w x h image
	 * and fills it up to a border of a tenth of the size on each side.
	 */
	public void autoSize(int w, int h)
	{
		float[] b = bounds();
		float s = Math.min(0.8f * w / (b[2] - b[0]), 0.8f * h / (b[3] - b[1]));
		float cx = (b[0] + b[2]) / 2, cy = (b[1] + b[3]) / 2;
		for (Point2D.Float p : points)
			p.setLocation(w / 2.0f + s * (p.x - cx), h / 2.0f + s * (p.y - cy));
		recalculateContours();
	}

	/** Applies a float[3][2] matrix (see the class comment) to every point. */
	public void transform(float[][] m)
	{
		for (Point2D.Float p : points)
			p.setLocation(p.x * m[0][0] + p.y * m[1][0] + m[2][0], p.x * m[0][1] + p.y * m[1][1] + m[2][1]);
		recalculateContours();
	}

	/** Moves every point through the warp, to the position it samples there. */
	public void warp(Warp w)
	{
		for (Point2D.Float p : points)
		{
			float[] u = w.sample(p.x, p.y);
			p.setLocation(u[0], u[1]);
		}
		recalculateContours();
	}

	/**
	 * The matrix of x -> scale*R*x + T (R[row][column] acting on the column vector x), as
	 * rigidBodyFit gives them.
	 */
	public static float[][] calculateNormalisationMatrix(double[][] R, double[] T, double scale)
	{
		float[][] m = new float[3][2];
		m[0][0] = (float) (scale * R[0][0]);
		m[1][0] = (float) (scale * R[0][1]);
		m[2][0] = (float) T[0];
		m[0][1] = (float) (scale * R[1][0]);
		m[1][1] = (float) (scale * R[1][1]);
		m[2][1] = (float) T[1];
		return m;
	}

	/**
	 * The rotation, scale and shift that take targetLeft to left and targetRight to right: it
	 * reads a normalised frame (the targets) back into the image of the face.
	 */
	public static float[][] calculateNormalisationMatrix(Point2D.Float left, Point2D.Float right,
			Point2D.Float targetLeft, Point2D.Float targetRight)
	{
		// as complex numbers: z -> a*z + b
		double dx = targetLeft.x - targetRight.x, dy = targetLeft.y - targetRight.y;
		double ex = left.x - right.x, ey = left.y - right.y;
		double d = dx * dx + dy * dy;
		double ar = (ex * dx + ey * dy) / d, ai = (ey * dx - ex * dy) / d;
		float[][] m = new float[3][2];
		m[0][0] = m[1][1] = (float) ar;
		m[1][0] = (float) -ai;
		m[0][1] = (float) ai;
		m[2][0] = (float) (left.x - ar * targetLeft.x + ai * targetLeft.y);
		m[2][1] = (float) (left.y - ai * targetLeft.x - ar * targetLeft.y);
		return m;
	}

	/** The affine matrix that takes each of the three target points to its source point. */
	public static float[][] getAffineMatrix(Point2D.Float[] source, Point2D.Float[] target)
	{
		// rows (x,y,1) of the targets; Cramer's rule for each output coordinate
		double[][] a = new double[3][3];
		for (int i = 0; i < 3; i++)
		{
			a[i][0] = target[i].x;
			a[i][1] = target[i].y;
			a[i][2] = 1;
		}
		double det = det3(a);
		float[][] m = new float[3][2];
		for (int c = 0; c < 2; c++)
		{
			for (int k = 0; k < 3; k++)
			{
				double[][] b = new double[3][];
				for (int i = 0; i < 3; i++)
				{
					b[i] = a[i].clone();
					b[i][k] = c == 0 ? source[i].x : source[i].y;
				}
				m[k][c] = (float) (det3(b) / det);
			}
		}
		return m;
	}

	static double det3(double[][] a)
	{
		return a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1]) - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
				+ a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
	}

	/**
	 * Rotates, scales and moves this template onto target by least squares and returns the scale;
	 * R and T receive the rest, so that each point x became scale*R*x + T.
	 */
	public double rigidBodyFit(Template target, double[][] R, double[] T)
	{
		int n = size();
		double mx = 0, my = 0, MX = 0, MY = 0;
		for (int i = 0; i < n; i++)
		{
			mx += getPoint(i).x;
			my += getPoint(i).y;
			MX += target.getPoint(i).x;
			MY += target.getPoint(i).y;
		}
		mx /= n;
		my /= n;
		MX /= n;
		MY /= n;
		double sxx = 0, sxy = 0, aa = 0;
		for (int i = 0; i < n; i++)
		{
			double ax = getPoint(i).x - mx, ay = getPoint(i).y - my;
			double bx = target.getPoint(i).x - MX, by = target.getPoint(i).y - MY;
			sxx += ax * bx + ay * by;
			sxy += ax * by - ay * bx;
			aa += ax * ax + ay * ay;
		}
		double r = Math.sqrt(sxx * sxx + sxy * sxy);
		double scale = r / aa;
		R[0][0] = R[1][1] = sxx / r;
		R[1][0] = sxy / r;
		R[0][1] = -R[1][0];
		T[0] = MX - scale * (R[0][0] * mx + R[0][1] * my);
		T[1] = MY - scale * (R[1][0] * mx + R[1][1] * my);
		transform(calculateNormalisationMatrix(R, T, scale));
		return scale;
	}

	/** Rotates, scales and moves the template so that points i and j land on left and right. */
	public void normaliseEyes(Point2D.Float left, Point2D.Float right, int i, int j)
	{
		transform(calculateNormalisationMatrix(left, right, getPoint(i), getPoint(j)));
	}

	/** Moves the template by an affine map so that points iLeft, iRight and iMouth land on the given points. */
	public void affineFit(Point2D.Float left, Point2D.Float right, Point2D.Float mouth, int iLeft, int iRight, int iMouth)
	{
		Point2D.Float[] source = { left, right, mouth };
		Point2D.Float[] target = { getPoint(iLeft), getPoint(iRight), getPoint(iMouth) };
		transform(getAffineMatrix(source, target));
	}

	/**
	 * The matrix that normalises this template onto target: 0 none, 1 the similarity that puts
	 * points normPoints[0] and [1] (0 and 1 without normPoints) on target's, 2 rigidBodyFit.
	 */
	float[][] normalisationMatrix(Template target, int normalisation, int[] normPoints)
	{
		if (normalisation == 1)
		{
			int a = normPoints == null ? 0 : normPoints[0], b = normPoints == null ? 1 : normPoints[1];
			return calculateNormalisationMatrix(target.getPoint(a), target.getPoint(b), getPoint(a), getPoint(b));
		}
		if (normalisation == 2)
		{
			double[][] R = new double[2][2];
			double[] T = new double[2];
			double s = clone().rigidBodyFit(target, R, T);
			return calculateNormalisationMatrix(R, T, s);
		}
		return new float[][] { { 1, 0 }, { 0, 1 }, { 0, 0 } };
	}

	/** Makes this the mean of the templates, taking its contours from the first. */
	public void average(Template[] tems)
	{
		average(new ArrayList<Template>(Arrays.asList(tems)), 0, null);
	}

	/**
	 * Makes this the mean of the templates after normalising each (see normalisationMatrix); with
	 * rigid body normalisation the templates are fitted to the mean again a few times. The mean
	 * stays in the frame of the first template.
	 */
	public void average(ArrayList<Template> tems, int normalisation, int[] normPoints)
	{
		Template ref = tems.get(0).clone();
		for (int it = 0; it < (normalisation == 2 ? 5 : 1); it++)
		{
			Template mean = ref.clone();
			for (Point2D.Float p : mean.points)
				p.setLocation(0, 0);
			for (Template t : tems)
			{
				Template c = t.clone();
				c.transform(c.normalisationMatrix(ref, normalisation, normPoints));
				for (int i = 0; i < mean.size(); i++)
				{
					mean.getPoint(i).x += c.getPoint(i).x / tems.size();
					mean.getPoint(i).y += c.getPoint(i).y / tems.size();
				}
			}
			if (normalisation == 2)
				mean.rigidBodyFit(tems.get(0), new double[2][2], new double[2]);
			ref = mean;
		}
		copy(ref);
	}

	// ---------------------------------------------------------------- vectors and models

	public double[] vectorise()
	{
		return vectorise(false);
	}

	/** x0, y0, x1, y1, ... of the points, followed by the samples when sample is true. */
	public double[] vectorise(boolean sample)
	{
		Vector<Point2D.Float> v = getPoints(sample);
		double[] d = new double[2 * v.size()];
		for (int i = 0; i < v.size(); i++)
		{
			d[2 * i] = v.get(i).x;
			d[2 * i + 1] = v.get(i).y;
		}
		return d;
	}

	/** Sets the points from x0, y0, x1, y1, ..., adding points when the vector is longer. */
	public void unvectorise(double[] d)
	{
		for (int i = 0; i < d.length / 2; i++)
		{
			if (i < size())
				getPoint(i).setLocation(d[2 * i], d[2 * i + 1]);
			else
				addPoint((float) d[2 * i], (float) d[2 * i + 1]);
		}
		recalculateContours();
	}

	/**
	 * Pose then shape: entries 0 to 3 are the angle a, scale s and shift t of the normalisation
	 * onto average (a point x goes to s*[[cos a, sin a], [-sin a, cos a]]*x + t), the rest are the
	 * PCA weights of the normalised shape about the average.
	 */
	public float[] getPCAandNormParameters(PCA pca, Template average, int normalisation, int[] normPoints)
	{
		float[][] m = normalisationMatrix(average, normalisation, normPoints);
		Template t = clone();
		t.transform(m);
		double[] w = pca.analyse(t.vectorise(false), average.vectorise(false));
		float[] params = new float[w.length + 4];
		params[0] = (float) Math.atan2(m[1][0], m[0][0]);
		params[1] = (float) Math.hypot(m[0][0], m[1][0]);
		params[2] = m[2][0];
		params[3] = m[2][1];
		for (int i = 0; i < w.length; i++)
			params[i + 4] = (float) w[i];
		return params;
	}

	/** Sets this template from parameters in the form getPCAandNormParameters gives. */
	public void reconstructPCAandNorm(PCA pca, Template average, float[] params, int normalisation, int[] normPoints)
	{
		double[] w = new double[params.length - 4];
		for (int i = 0; i < w.length; i++)
			w[i] = params[i + 4];
		unvectorise(pca.reconstruct(w, average.vectorise(false)));
		// the inverse of x -> s*Rot(a)*x + t
		double c = Math.cos(params[0]), s = Math.sin(params[0]), is = 1.0 / params[1];
		double[][] R = { { c, -s }, { s, c } };
		double[] T = { -is * (c * params[2] - s * params[3]), -is * (s * params[2] + c * params[3]) };
		transform(calculateNormalisationMatrix(R, T, is));
	}

	/**
	 * Entries 0 to 3 are the image positions of points 0 and 1 (the eyes), the rest the PCA
	 * weights of the shape rigid-body fitted onto average.
	 */
	public float[] getPCAandRBparameters(PCA pca, Template average)
	{
		Template t = clone();
		t.transform(normalisationMatrix(average, 2, null));
		double[] w = pca.analyse(t.vectorise(false), average.vectorise(false));
		float[] params = new float[w.length + 4];
		params[0] = getPoint(0).x;
		params[1] = getPoint(0).y;
		params[2] = getPoint(1).x;
		params[3] = getPoint(1).y;
		for (int i = 0; i < w.length; i++)
			params[i + 4] = (float) w[i];
		return params;
	}

	/** Sets this template from parameters in the form getPCAandRBparameters gives. */
	public void reconstructPCAandRB(PCA pca, Template average, float[] params)
	{
		double[] w = new double[params.length - 4];
		for (int i = 0; i < w.length; i++)
			w[i] = params[i + 4];
		unvectorise(pca.reconstruct(w, average.vectorise(false)));
		normaliseEyes(new Point2D.Float(params[0], params[1]), new Point2D.Float(params[2], params[3]), 0, 1);
	}

	/**
	 * Refines a template placed by affineFit within the shape model: it searches the pose and
	 * shape weights (getPCAandNormParameters about avTem) for the template whose neighbourhoods
	 * in subImage best match (normalised cross correlation) those of avTem in avImage, with
	 * penalties on unlikely shapes and on moving points iLeft, iRight and iMouth away from where
	 * they were placed (by more than a tenth of the eye distance). The pose turns and scales the
	 * template about its centre.
	 */
	public void fitPCA(FloatImage avImage, final FloatImage subImage, final Template avTem, final PCA pca, int iLeft, int iRight, int iMouth)
	{
		final int r = 7;
		final int[] keys = { iLeft, iRight, iMouth };
		// search with the template's centre at the origin, so that a turn or scale doesn't also shift the face
		final float[] b = bounds();
		final float ox = (b[0] + b[2]) / 2, oy = (b[1] + b[3]) / 2;
		transform(new float[][] { { 1, 0 }, { 0, 1 }, { -ox, -oy } });
		final Point2D.Float[] placed = new Point2D.Float[3];
		for (int k = 0; k < 3; k++)
			placed[k] = new Point2D.Float(getPoint(keys[k]).x, getPoint(keys[k]).y);
		final double sigma = placed[0].distance(placed[1]) / 10;
		// the average's neighbourhoods, zero mean and unit length
		final int n = avTem.size();
		final float[][] avPatch = new float[n][];
		for (int i = 0; i < n; i++)
			avPatch[i] = patch(avImage, avTem.getPoint(i), new float[][] { { 1, 0 }, { 0, 1 } }, r);
		// search steps: 0.02 radians, 2% of the scale, a pixel, a standard deviation
		final float[] start = getPCAandNormParameters(pca, avTem, 2, null);
		final double[] step = new double[start.length];
		step[0] = 0.02;
		step[1] = 0.02 * start[1];
		step[2] = step[3] = 1;
		for (int k = 4; k < step.length; k++)
			step[k] = Math.sqrt(pca.getD(k - 4));
		final Template tem = clone();
		Powell powell = new Powell()
		{
			public double func(double[] p)
			{
				float[] params = new float[p.length];
				double cost = 0;
				for (int k = 0; k < p.length; k++)
				{
					params[k] = (float) (start[k] + p[k] * step[k]);
					if (k >= 4)
						cost += 0.5 * params[k] * params[k] / pca.getD(k - 4);
				}
				tem.reconstructPCAandNorm(pca, avTem, params, 2, null);
				for (int k = 0; k < 3; k++)
					cost += 0.5 * placed[k].distanceSq(tem.getPoint(keys[k])) / (sigma * sigma);
				// neighbourhoods turn and scale with the pose
				float c = (float) (Math.cos(params[0]) / params[1]), s = (float) (Math.sin(params[0]) / params[1]);
				float[][] m = { { c, s }, { -s, c } };
				for (int i = 0; i < n; i++)
				{
					float[] q = patch(subImage, new Point2D.Float(tem.getPoint(i).x + ox, tem.getPoint(i).y + oy), m, r);
					for (int j = 0; j < q.length; j++)
						cost -= q[j] * avPatch[i][j];
				}
				return cost;
			}

			public void onIteration(double[] p)
			{
			}
		};
		double[] p = new double[start.length];
		try
		{
			powell.powell(p, 1e-4, new int[1], 50);
		} catch (PowellException e)
		{
			System.out.println(e);
		}
		powell.func(p);
		copy(tem);
		transform(new float[][] { { 1, 0 }, { 0, 1 }, { ox, oy } });
	}

	/*
	 * The (2r+1)^2 samples of img around c, the offsets mapped by the linear part of m, made zero
	 * mean and unit length (all zero if flat).
	 */
	static float[] patch(FloatImage img, Point2D.Float c, float[][] m, int r)
	{
		float[] v = new float[(2 * r + 1) * (2 * r + 1)];
		float mean = 0, len = 0;
		int k = 0;
		for (int dy = -r; dy <= r; dy++)
			for (int dx = -r; dx <= r; dx++)
			{
				v[k] = img.sample(c.x + dx * m[0][0] + dy * m[1][0], c.y + dx * m[0][1] + dy * m[1][1]);
				mean += v[k++] / v.length;
			}
		for (int i = 0; i < v.length; i++)
		{
			v[i] -= mean;
			len += v[i] * v[i];
		}
		len = (float) Math.sqrt(len);
		for (int i = 0; i < v.length; i++)
			v[i] = len > 0 ? v[i] / len : 0;
		return v;
	}

	/** A copy of img painted with colour outside the mask (inside it when invert is true). */
	public Image maskImage(Image img, Mask mask, Color colour, boolean invert)
	{
		int w = img.getWidth(null), h = img.getHeight(null);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(img, 0, 0, null);
		FloatImage in = mask.getAsFloatImage(this, w, h, 0.0f, 1.0f);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if ((in.get(x, y) > 0.5f) == invert)
					out.setRGB(x, y, colour.getRGB());
		return out;
	}
}
