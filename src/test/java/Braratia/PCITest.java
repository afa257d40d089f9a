package Braratia;

import static org.junit.Assert.*;

import Braratia.mdl.FaceTestData;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

public class PCITest
{
	/** A face of the model comes back from its weights; a new face only as near as the model reaches. */
	@Test
	public void analyseThenReconstructGivesTheFaceBack()
	{
		ArrayList<BufferedImage> faces = new ArrayList<BufferedImage>();
		for (int i = 0; i < 4; i++)
			faces.add(FaceTestData.face(32, 32, i));
		PCI pci = new PCI();
		pci.build(faces, 1.0);
		assertTrue(pci.getCount() >= 3);
		assertTrue(difference(pci, faces.get(2)) < 1.0);
		assertTrue(difference(pci, FaceTestData.face(32, 32, 7)) > 5.0);
	}

	/** The largest channel difference between img and the model's reconstruction of it. */
	static float difference(PCI pci, BufferedImage img)
	{
		FloatImage[] fimg = new FloatImage[3];
		for (int k = 0; k < 3; k++)
			fimg[k] = new FloatImage();
		FloatImage.convertImage(img, fimg[0], fimg[1], fimg[2]);
		FloatImage[] recon = pci.reconstruct(pci.analyse(fimg));
		float max = 0;
		for (int k = 0; k < 3; k++)
		{
			recon[k].subtract(fimg[k]);
			max = Math.max(max, Math.max(recon[k].getMax(), -recon[k].getMin()));
		}
		return max;
	}
}
