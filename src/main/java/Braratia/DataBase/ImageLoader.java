/*
 * A FileHandler for single image files. A .fimg file is read straight into one FloatImage; other
 * formats go through ImageIO into three FloatImage planes sized to the image and filled by
 * convertImageRGB. A null, missing or unreadable file gives null. The static entries register the
 * class for each extension when ImageLoader is first initialised.
 */
package Braratia.DataBase;

import Braratia.DataBase.ObjectFactory.DefaultFactoryMeme;
import Braratia.FloatImage;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageLoader implements FileHandler
{

	@Override
	public Object read(File file) throws IOException
	{
		if(file == null)
		{
			return null;
		}

		if(!file.exists())
		{
			return null;
		}

		String fullFileName = file.getCanonicalPath();

		// The return type depends on the extension: a single FloatImage here and a three-element
		// array below, so callers must check which one they received.
		if(fullFileName.endsWith(".fimg"))
		{
			FloatImage fimg = new FloatImage();
			fimg.read(fullFileName);
			return fimg;
		}
		else
		{
			Image image = ImageIO.read(file);

			if(image == null)
			{
				return null;
			}
			FloatImage[] ret = new FloatImage[3];

			for (int i = 0; i < 3; i++)
			{
				ret[i] = new FloatImage(image.getWidth(null), image.getHeight(null));
			}
			FloatImage.convertImageRGB(image, ret[0], ret[1], ret[2], null);
			return ret;
		}
	}


	/**
	 * Each entry registers ImageLoader under one exact extension as the class initialises;
	 * matching is exact and case-sensitive, so ".JPG" and ".tif" find no entry here.
	 */
	static DefaultFactoryMeme jpgLoader = new DefaultFactoryMeme(ImageLoader.class, ".jpg");
	static DefaultFactoryMeme gifLoader = new DefaultFactoryMeme(ImageLoader.class, ".gif");
	static DefaultFactoryMeme pngLoader = new DefaultFactoryMeme(ImageLoader.class, ".png");
	static DefaultFactoryMeme bmpLoader = new DefaultFactoryMeme(ImageLoader.class, ".bmp");
	static DefaultFactoryMeme tiffLoader = new DefaultFactoryMeme(ImageLoader.class, ".tiff");
	static DefaultFactoryMeme jp2Loader = new DefaultFactoryMeme(ImageLoader.class, ".jp2");
	static DefaultFactoryMeme floatImageLoader = new DefaultFactoryMeme(ImageLoader.class, ".fimg");
}
