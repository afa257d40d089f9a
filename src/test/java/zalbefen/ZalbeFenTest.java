package zalbefen;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Braratia.DoubleImage;
import Braratia.Filter;

public class ZalbeFenTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static BufferedImage image(int k)
	{
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
			{
				int v = (int) (128 + 60 * Math.sin(x * (0.05 + 0.02 * k)) + 50 * Math.cos(y * 0.07));
				img.setRGB(x, y, (v << 16) | ((255 - v) << 8) | (v / 2 + 60));
			}
		return img;
	}

	/**
	 * J35 with two levels: train writes the model, which is read back as main does; decomposing and
	 * reconstructing main's 64x64 crop keeps it close (main itself expects a four-level model).
	 */
	@Test
	public void trainedModelReconstructsCrop() throws Exception
	{
		File dir = tmp.getRoot();
		File list = new File(dir, "list.txt");
		try (PrintWriter pw = new PrintWriter(list))
		{
			for (int k = 0; k < 3; k++)
			{
				File f = new File(dir, "t" + k + ".png");
				ImageIO.write(image(k), "png", f);
				pw.println(f.getPath());
			}
		}
		ArrayList<Filter> filters = new ArrayList<>();
		filters.add(new Filter(2, new float[] {1 / 16.f, 4 / 16.f, 6 / 16.f, 4 / 16.f, 1 / 16.f}));
		filters.add(new Filter(1, new float[] {-1 / 4.f, 2 / 4.f, -1 / 4.f}));
		filters.add(new Filter(1, new float[] {-2 / 4.f, 0 / 4.f, 2 / 4.f}));
		File model = new File(dir, "full64linear.wcnn");
		new ZalbeFen(2).train(list.getPath(), model.getPath(), filters, 64);

		ZalbeFen wav = new ZalbeFen(4);
		try (DataInputStream dis = new DataInputStream(new FileInputStream(model)))
		{
			wav.readBinary(dis);
		}
		DoubleImage[] fimg = new DoubleImage[3], orig = new DoubleImage[3];
		for (int i = 0; i < 3; i++)
			fimg[i] = new DoubleImage();
		DoubleImage.convertImage(image(1), fimg[0], fimg[1], fimg[2]);
		for (int i = 0; i < 3; i++)
		{
			fimg[i] = fimg[i].getSubImage(50, 50, 150, 150).resize(64, 64);
			fimg[i].scale(1 / 256.0);
			orig[i] = fimg[i].copy();
		}
		LinkedList<DoubleImage> decomposed = wav.decomposeWithPCA(fimg, filters, 2, false, false, 0);
		fimg = wav.reconstructWithPCA(decomposed, filters);
		assertEquals(64, fimg[0].getWidth());
		assertTrue(ZalbeFen.PSNR(fimg, orig, 1) > 30);
	}
}
