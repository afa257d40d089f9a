/*
 * Turns a stream of image file names, taken relative to a base directory, into FloatImage arrays,
 * one for each next call. A .fimg file becomes a one-element array. Other formats are read through
 * ImageIO into three planes, converted to YUV when grayScale is set or through convertImage
 * otherwise. When interleave is set, the three planes are merged into a single image. Missing or
 * unreadable files give null instead of an exception.
 */
package Braratia.DataBase;

import Braratia.FloatImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;

public class ImageIterator implements Iterator
{

	public ImageIterator(Iterator<String> inputIterator)
	{
		imageIterator = inputIterator;
	}

	public ImageIterator(Iterator<String> inputIterator, String dir)
	{
		imageIterator = inputIterator;
		baseDirectory = dir;
	}

	public boolean isGrayScale()
	{
		return grayScale;
	}

	public void setGrayScale(boolean g)
	{
		grayScale = g;
	}

	public boolean isIntereaved()
	{
		return interleave;
	}

	public void setInterleave(boolean i)
	{
		interleave = i;
	}

	@Override
	public boolean hasNext()
	{
		return imageIterator.hasNext();
	}

	@Override
	public FloatImage[] next()
	{
		String imageName = imageIterator.next();
		// The base directory is joined by plain concatenation, so it must end with a separator;
		// the default "" uses the name as it is.
		File file = new File(baseDirectory + imageName);

		if (file.exists())
		{
			if (file.getName().endsWith(".fimg"))
			{
				FloatImage fimg = new FloatImage();

				try
				{
					fimg.read(file.getCanonicalPath());
					FloatImage[] ret =
					  new FloatImage[1];
					ret[0] = fimg;
					return ret;
				}
				catch (IOException ex)
				{
					return null;
				}

			}

			try
			{
				BufferedImage img = ImageIO.read(file);
				// ImageIO returns null when no reader handles the file's format.
				if (img == null)
				{
					return null;
				}
				FloatImage[] fimg = new FloatImage[3];

				for (int i = 0; i < 3; i++)
				{
					fimg[i] = new FloatImage();
				}

				if (grayScale)
				{
					FloatImage.convertImageYUV(img, fimg[0], fimg[1], fimg[2], null);
				}
				else
				{
					FloatImage.convertImage(img, fimg[0], fimg[1], fimg[2]);
				}

				if (!interleave)
				{
					return fimg;
				}
				else
				{
					FloatImage[] ret =
					  new FloatImage[1];
					ret[0] = FloatImage.interleaveImages(fimg[0], fimg[1], fimg[2]);
					return ret;
				}
			}
			catch (IOException ex)
			{
				return null;
			}
		}

		return null;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("Not supported yet, or ever.");
	}
	Iterator<String> imageIterator = null;
	String baseDirectory = "";
	/**
	 * By default images are converted through convertImage and interleaved into one element.
	 */
	boolean grayScale = false;
	boolean interleave = true;
}
