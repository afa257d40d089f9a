/*
 * Trains and tests a one-landmark correlation filter on 128 by 128 crops. Training crops each
 * listed image to its template's bounding square, divides the spectrum of a desired peak at
 * template point 0 by the crop's spectrum, and averages the results. Testing multiplies each
 * crop's spectrum by the averaged filter's, finds the response peak and logs its distance from
 * point 0.
 */
package Braratia.oesf;

import Braratia.Complex;
import Braratia.FloatImage;
import Braratia.Template;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AESF 
	{
	/**
	 * Image names are resolved against the list file's folder, but template names are read as
	 * given, and the averaged filter is also saved there as filterAESF.fimg.
	 */
	public static FloatImage buildFilter(String file) throws FileNotFoundException, IOException
		{
		File f = new File(file);
		Scanner sc = new Scanner(f);
		try {
		String dir = f.getAbsoluteFile().getParent()+File.separator;
		FloatImage filter = new FloatImage(128, 128);
		int[] dim = {128, 128};
		// Group 1 takes a quoted name without its quotes, and group 2 takes a bare token, so the
		// line "my face.jpg" t1.tem yields the image name my face.jpg and the template name
		// t1.tem.
		String regex = 
				"\"([^\"]*)\"|(\\S+)";
		
		int k = 0;
		while (sc.hasNextLine())
			{
			String line = sc.nextLine();
			Matcher m = Pattern.compile(regex).matcher(line);
			if (!m.find()) continue;
			String iname;
			if (m.group(1) != null)
				iname = m.group(1);
			else
				iname = m.group(2);
			System.out.println("Training: "+iname);
			BufferedImage bimg = ImageIO.read(new File(dir+iname));
			// A line naming only an image is skipped after that image has been loaded.
			if (!m.find()) continue;
			String tname ;
			if (m.group(1) != null)
				tname = m.group(1);
			else
				tname = m.group(2);
				
			Template tem = new Template();
			tem.read(tname);
			Rectangle rect = OESF.getBoundingSquare(tem);
						
			FloatImage fimg = new FloatImage();
			fimg.convertImage(bimg);
			fimg = fimg.getSubImage(rect.x, rect.y, rect.width, rect.height);
			fimg = fimg.resize(128, 128);
			OESF.preprocess(fimg);
			Point2D.Float p = tem.getPoint(0);
			// This maps the landmark into the resized crop: with rect.x 40, width 200 and p.x 140,
			// x becomes 128*100/200 = 64.
			float x = (float) (128.0f*(p.x - rect.x)/ rect.width);
			float y = (float) (128.0f*(p.y - rect.y)/ rect.height);
			Complex[] data = OESF.convert(fimg);
			Complex[] resp = OESF.getResponse(x, y, dim);
			data = Complex.fftNd(data, dim, false);  // FFT the data
			resp = Complex.fftNd(resp, dim, false); // FFT the desired response
			// Dividing pointwise gives the spectrum of a filter that maps this crop exactly onto
			// its desired response.
			for (int i = 0; i < (128*128); i++) resp[i] = resp[i].divide(data[i]); // divides one set of frequency domains by the other in complex
			resp = Complex.fftNd(resp, dim, true);
			FloatImage filt_i = OESF.convert(resp, 128, 128);
			// k counts the filters averaged so far, starting at 0.
			filter.addToAverage(filt_i,k);			
			k++;
			}
		filter.write(dir+"filterAESF.fimg");
		return filter;
		} finally {
		sc.close();
		}
		}
		
	public static void testFilter(String file, FloatImage filter) throws FileNotFoundException, IOException
		{
		File f = new File(file);
		Scanner sc = new Scanner(f);
		try {
		String dir = f.getAbsoluteFile().getParent()+File.separator;
		FileWriter fw = new FileWriter("errorsAESF2.txt");
		try {
		Complex[] filt = OESF.convert(filter);
		int[] dim = {128, 128};
		String regex = 
				"\"([^\"]*)\"|(\\S+)";
		// The filter is transformed once here and reused for every test image.
		filt = Complex.fftNd(filt, dim, false);
		int k = 0;
		while (sc.hasNextLine())
			{
			String line = sc.nextLine();
			Matcher m = Pattern.compile(regex).matcher(line);
			if (!m.find()) continue;
			String iname;
			if (m.group(1) != null)
				iname = m.group(1);
			else
				iname = m.group(2);
			System.out.println("Testing: "+iname);
			BufferedImage bimg = ImageIO.read(new File(dir+iname));
			if (!m.find()) continue;
			String tname ;
			if (m.group(1) != null)
				tname = m.group(1);
			else
				tname = m.group(2);
				
			Template tem = new Template();
			tem.read(tname);
			Rectangle rect = OESF.getBoundingSquare(tem);
						
			FloatImage fimg = new FloatImage();
			fimg.convertImage(bimg);
			fimg = fimg.getSubImage(rect.x, rect.y, rect.width, rect.height);
			fimg = fimg.resize(128, 128);
			OESF.preprocess(fimg);
			Complex[] data = OESF.convert(fimg);
			Complex[] resp = new Complex[data.length];
			data = Complex.fftNd(data, dim, false);  // FFT the data
			// Pointwise multiplication of spectra applies the filter at every position, wrapping
			// around the edges.
			for (int i = 0; i < (128*128); i++) data[i] = data[i].multiply(filt[i]);
			data = Complex.fftNd(data, dim, true);
			FloatImage result = OESF.convert(data, 128, 128);
			result.write(dir+"resultAESF"+k+".fimg");
			Rectangle imRct = new Rectangle(0, 0, bimg.getWidth(),bimg.getHeight());
				
			// Only crops lying wholly inside the image are scored, and k advances only then, so a
			// skipped image's result file is reused by the next.
			if (imRct.contains(rect))
				{
				bimg = bimg.getSubimage(rect.x, rect.y, rect.width, rect.height);
				// The scan keeps the first strict maximum it meets.
				float max = result.get_nocheck(0,0);
				int mx = 0;
				int my = 0;
				for (int x = 0; x < 128; x++)
					{
					for (int y = 0; y < 128; y++)
						{
						float v = result.get_nocheck(x, y);
						if (v > max) 
							{
							mx = x;
							my = y;
							max = v;
							}
						} 
					}
				// The peak goes back to crop pixels: with width 200, mx 64 becomes 100.
				mx = (int) (mx * (rect.width/128.0));
				my = (int) (my * (rect.height/128.0));

				Point2D.Float p = tem.getPoint(0);
				double eyesep = p.distance(tem.getPoint(1));
				double ex = p.x - rect.x - mx;
				double ey = p.y - rect.y - my ;
				// The error is scaled by the distance between points 0 and 1, so an offset of (3,
				// 4) with a separation of 50 gives 0.1.
				double error =  Math.sqrt(ex*ex+ey*ey)/eyesep;
				fw.write(k +", "+ error + "\n");

				FloatImage.convertImage(bimg, result, result, result);
				BufferedImage bimg2 = FloatImage.reconvertImage(result, result, result);
				Graphics2D g = bimg2.createGraphics();
				g.setColor(Color.green);
				g.drawLine(mx-5, my, mx+5, my);
				g.drawLine(mx, my-5, mx, my+5);
				System.out.println("writing: "+dir+"resultAESF"+k+".jpg");
				ImageIO.write(bimg2,"jpeg",new File(dir+"resultAESF"+k+".jpg"));
				k++;
				}
			}			
		} finally {
		// The nested finally closes the writer even if flush throws.
		try {
		fw.flush();
		} finally {
		fw.close();
		}
		}
		} finally {
		sc.close();
		}
		}
	
	public static void main(String[] args) throws FileNotFoundException, IOException
		{
		FloatImage filter = buildFilter(args[0]);
		
		testFilter(args[1], filter);
		}
	}
