package Braratia.oesf;

import Braratia.Complex;
import Braratia.FloatImage;
import Braratia.Template;
import Braratia.haar.BufferedImg;
import Braratia.haar.Face;
import Braratia.haar.HaarCascade;
import Braratia.haar.HaarReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Shared steps of the correlation filter point finders: face detection, the square a template
 * fills, preprocessing of a crop, the desired correlation peak, and filtering in frequency space
 * with row-major Complex arrays (index x + y*width).
 */
public class OESF
	{
	/** Width in pixels of the Gaussian peak a filter should give at a point. */
	static final double SIGMA = 2.0;

	/**
	 * The largest face the cascade finds, searched at all scales from the cascade's own size up
	 * to the whole image, or null when it finds none.
	 */
	public static Rectangle detectFace(BufferedImage bimg, HaarReader haar)
		{
		int w = bimg.getWidth(), h = bimg.getHeight();
		HaarCascade cascade = new HaarCascade(new BufferedImg(bimg));
		double maxScale = Math.min((double) w / haar.getWidth(), (double) h / haar.getHeight());
		List<Face> faces = cascade.doCascade(haar, 1.05, .25, 1.0, maxScale, 0, 0, w, h, true);
		Rectangle best = null;
		for (Face f : faces)
			{
			Rectangle r = new Rectangle(f.getXOffset(), f.getYOffset(),
					(int) (f.getScale()*haar.getWidth()), (int) (f.getScale()*haar.getHeight()));
			if (best == null || r.width > best.width)
				best = r;
			}
		return best;
		}

	/**
	 * The square with the centre of the template's bounding box whose side is the longer side of
	 * that box.
	 */
	public static Rectangle getBoundingSquare(Template tem)
		{
		Rectangle b = tem.getBoundingBox();
		int side = Math.max(b.width, b.height);
		return new Rectangle(b.x + (b.width - side)/2, b.y + (b.height - side)/2, side, side);
		}

	/**
	 * In place: log of the intensities, scaled to mean 0 and standard deviation 1, then a cosine
	 * window that fades the borders to 0.
	 */
	public static void preprocess(FloatImage fimg)
		{
		int w = fimg.getWidth(), h = fimg.getHeight();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				fimg.set_nocheck(x, y, (float) Math.log(1 + fimg.get_nocheck(x, y)));
		fimg.normalise(0, 1);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				{
				double win = Math.sin(Math.PI*(x + .5)/w)*Math.sin(Math.PI*(y + .5)/h);
				fimg.set_nocheck(x, y, (float) (fimg.get_nocheck(x, y)*win));
				}
		}

	/** The image as a row-major complex array with zero imaginary parts. */
	public static Complex[] convert(FloatImage fimg)
		{
		int w = fimg.getWidth(), h = fimg.getHeight();
		Complex[] data = new Complex[w*h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				data[x + y*w] = new Complex(fimg.get_nocheck(x, y), 0);
		return data;
		}

	/** The real parts of a row-major complex array as a w x h image. */
	public static FloatImage convert(Complex[] data, int w, int h)
		{
		FloatImage fimg = new FloatImage(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				fimg.set_nocheck(x, y, (float) data[x + y*w].x);
		return fimg;
		}

	/**
	 * Inverse FFT of FFT(image) times H: the image filtered by the frequency-domain filter H. The
	 * image must be dims[0] x dims[1], both powers of 2.
	 */
	public static FloatImage filter(FloatImage fimg, Complex[] H, int[] dims)
		{
		Complex[] data = Complex.fftNd(convert(fimg), dims, false);
		for (int i = 0; i < data.length; i++)
			data[i] = data[i].multiply(H[i]);
		return convert(Complex.fftNd(data, dims, true), dims[0], dims[1]);
		}

	/**
	 * The desired correlation output for a point at (x, y): a Gaussian peak of height 1 there, as
	 * a row-major complex array of dims[0] x dims[1].
	 */
	public static Complex[] getResponse(float x, float y, int[] dims)
		{
		Complex[] resp = new Complex[dims[0]*dims[1]];
		for (int j = 0; j < dims[1]; j++)
			for (int i = 0; i < dims[0]; i++)
				{
				double d2 = (i - x)*(i - x) + (j - y)*(j - y);
				resp[i + j*dims[0]] = new Complex(Math.exp(-d2/(2*SIGMA*SIGMA)), 0);
				}
		return resp;
		}

	/**
	 * The image shifted circularly by half its size, so that a filter's origin, at the corners,
	 * comes to the centre.
	 */
	public static FloatImage centre(FloatImage fimg)
		{
		int w = fimg.getWidth(), h = fimg.getHeight();
		FloatImage out = new FloatImage(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				out.set_nocheck((x + w/2) % w, (y + h/2) % h, fimg.get_nocheck(x, y));
		return out;
		}
	}
