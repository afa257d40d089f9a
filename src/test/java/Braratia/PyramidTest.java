package Braratia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import Braratia.Stats.StatsTestData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PyramidTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * J16: main reads av_all_texture.ppm and the model PCW\Average.pyr from its folder. A model
	 * that is the smoothed magnitude of the image's own bands leaves every band as it is, so
	 * output.jpg must give back the input, which needs build and collapse to invert each other.
	 */
	@Test
	public void mainKeepsTextureMatchingTheModel() throws Exception
	{
		File dir = tmp.getRoot();
		int w = 48, h = 40;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		try (OutputStream out = new FileOutputStream(new File(dir, "av_all_texture.ppm")))
		{
			out.write(("P6\n" + w + " " + h + "\n255\n").getBytes());
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					int r = (int) (120 + 80 * Math.sin(x * 0.5) * Math.cos(y * 0.3)), g = 40 + 3 * x, b = 60 + 2 * y;
					img.setRGB(x, y, (r << 16) | (g << 8) | b);
					out.write(new byte[] {(byte) r, (byte) g, (byte) b});
				}
		}
		FloatImage Y = new FloatImage(), U = new FloatImage(), V = new FloatImage();
		FloatImage.convertImageYUV(img, Y, U, V, null);
		Pyramid model = new Pyramid();
		model.setImage(Y);
		model.build_pyramid(new Filter(2, new float[] {0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f}),
			new Filter(2, new float[] {.0625f, -.25f, .375f, -.25f, .0625f}), 3);
		model.magnitude();
		model.convolve(new Filter(2, new float[] {0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f}));
		model.write(new File(dir, "PCW\\Average.pyr"));

		StatsTestData.run(dir, "Braratia.Pyramid");

		BufferedImage res = ImageIO.read(new File(dir, "output.jpg"));
		assertEquals(w, res.getWidth());
		double err = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int s = 0; s < 24; s += 8)
					err += Math.abs(((res.getRGB(x, y) >> s) & 255) - ((img.getRGB(x, y) >> s) & 255));
		assertTrue("mean error " + err / (w * h * 3), err / (w * h * 3) < 6);
	}
}
