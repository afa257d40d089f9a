/*
 * Projects each batch image onto an existing image PCA model and writes one line of component
 * weights per image to a text file. The constructor opens the output and rasterises an optional
 * mask at the model's average size. initialise must supply the form before process runs, because
 * process reads the warp type and options from it. Each process call warps the image to the
 * model's average template, optionally normalises it, obtains weights from the PCI and can save
 * the residual. finish closes the file.
 */
package Braratia.psychomorph.pca;

import Braratia.FloatImage;
import Braratia.PCI;
import Braratia.Template;
import Braratia.Transformer;
import Braratia.Warp;
import Braratia.mask.MaskInterface;
import Braratia.psychomorph.Batchable;
import Braratia.psychomorph.ImageZoomPanel;
import Braratia.psychomorph.PsychoMorphForm;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * Batch image PCA analyser
 */
public class ImagePCAAnalyse implements Batchable {
	PCI pci;
	PrintWriter pw;
	FloatImage fmask = null;
	PsychoMorphForm psychomorph;
	/**
	 * Numbers the residual files, one step per processed image.
	 */
	int counter = 0;
	File outputFile;

	public ImagePCAAnalyse(PCI pci, MaskInterface mask,
						   File outputFile) throws FileNotFoundException {
		this.pci = pci;
		this.outputFile = outputFile;
		pw = new PrintWriter(outputFile);

		FloatImage[] average = pci.getAverage();

		if (mask != null)
			fmask = mask.getAsFloatImage(pci.getTemplate(), average[0].getWidth(), average[0].getHeight(), 0.0f, 1.0f);
	}

	public boolean process(ImageZoomPanel izp, boolean single) {
		Template tem = izp.getTemplate();
		Template averageTemplate = pci.getTemplate();
		FloatImage[] average = pci.getAverage();
		FloatImage[] subject = new FloatImage[3];

		// The warp is the same as when building the model, but the target size comes from the
		// model's average image.
		if (izp.inFloatMode()) {
			subject = izp.getFloatImage();
			Warp warp = Warp.createWarp(psychomorph.getWarpType(),
											average[0].getWidth(), average[0].getHeight(),
											subject[0].getWidth(), subject[0].getHeight(), false);
			warp.interpolate(tem, averageTemplate, true, true);
			for (int i=0;i<subject.length;i++)
				subject[i] = warp.warpFloatImage(subject[i]);
			izp.setImage(subject);
		} else {
			Image img = izp.getImage();
			BufferedImage bimg;
			if (img instanceof BufferedImage)
				bimg = (BufferedImage) img;
			else
				bimg = Transformer.ImageToBufferedImage(img, izp);
			Warp warp = Warp.createWarp(psychomorph.getWarpType(),
											average[0].getWidth(), average[0].getHeight(),
											bimg.getWidth(), bimg.getHeight(), false);
			warp.interpolate(tem, averageTemplate, true, true);
			bimg = warp.warpImage(bimg);
			izp.setImage(bimg);

			for (int k=0;k<3;k++) {
				subject[k] = new FloatImage();
			}
			FloatImage.convertImage(bimg, subject[0],subject[1],subject[2]);
		}

		izp.setTemplate(averageTemplate);

		// Normalisation should match the setting used when the model was built, since weights are
		// computed against its average.
		if(psychomorph.getPCANormalise()) {
			for (int k=0;k<3;k++) {
				if (fmask == null) {
					subject[k].normalise(0f, 1f);
				} else {
					subject[k].normalise(0f, 1f, fmask);
				}
			}
		}

		float[] shifts;
		// The mask is passed to analyse when present, matching the mask used for normalisation.
		if (fmask == null) {
			shifts = pci.analyse(subject);
		} else {
			shifts = pci.analyse(subject, fmask);
		}

		// Each image gives one line with a trailing separator, for example "0.5, -1.2, ".
		for (int i=0;i<shifts.length;i++)
			pw.print(shifts[i] + ", ");
		pw.print("\n");

		// The residual is the warped subject minus the reconstruction from the same weights. It is
		// written beside the output file as pcaResidual<counter>_<k>.fimg.
		if (psychomorph.getPCASaveResiduals()) { // user wants to save residuals
			String outFolder = outputFile.getParentFile().getPath(); // save to same directory as output file
			FloatImage[] recon = pci.reconstruct(shifts);
			for (int k = 0; k < 3; k++) {
				subject[k].subtract(recon[k]);
				subject[k].write(outFolder + File.separator + "pcaResidual" + counter + "_" + k + ".fimg");
			}
		}
		counter++;

		return true;
	}

	public void finish() {
		pw.flush();
		pw.close();
	}

	public String getName() {
		return "PCA Analyse Image";
	}

	public boolean initialise(PsychoMorphForm psychomorph) {
		this.psychomorph = psychomorph;
		return true;
	}

	public boolean getReadTemplate() {
		return true;
	}

	public boolean getWriteTemplate() {
		return false;
	}

	public boolean getWriteImage() {
		return true;
	}
}
