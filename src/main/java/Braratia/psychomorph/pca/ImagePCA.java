/*
 * Builds an image principal component analysis over a batch of images. The constructor reads each
 * image/template pair listed in the batch file, settles the target template and output size, and
 * prepares three colour-channel average accumulators. process is then called once per image: it
 * warps the image onto that template, writes each channel to a temporary file and updates the
 * running average. finish reads the temporary files back, builds and diagonalises the matrix of
 * image dot products, writes the chosen components, the average and an index file, then deletes
 * the temporaries. The three steps share the average, count, mask and output size, so they must
 * run in that order.
 */
package Braratia.psychomorph.pca;

import Braratia.BigMat;
import Braratia.DataBase.Batch;
import Braratia.FloatImage;
import Braratia.PCA;
import Braratia.Pyramid;
import Braratia.Template;
import Braratia.Transformer;
import Braratia.Warp;
import Braratia.mask.MaskInterface;
import Braratia.psychomorph.Batchable;
import Braratia.psychomorph.ImageZoomPanel;
import Braratia.psychomorph.PsychoMorphForm;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Batch image PCA calculator
 */
public class ImagePCA implements Batchable {
	/**
	 * Shape every image is warped to: the form's right template, or the mean of the batch
	 * templates when the form asks for one to be calculated.
	 */
	Template averageTemplate;
	int outW, outH;
	/**
	 * Number of images processed so far; it also numbers the temporary files, so image n's
	 * channels are stored as tmp_n_0 to tmp_n_2.
	 */
	int count = 0;
	/**
	 * Running mean of the warped images, one outW by outH channel each for R, G and B.
	 */
	FloatImage[] average;
	Pyramid avMagPyr = new Pyramid();
	int levs;
	int totalCount;
	ArrayList<Template> templates = new ArrayList<>();
	File dir;
	/**
	 * Fraction of total variance the kept components must reach, compared with summed
	 * eigenvalue/total ratios, so 0.9 means 90%.
	 */
	double varianceToExplain = 0.0d;
	/**
	 * Mask rasterised at the output size with values 0 and 1, or null when no mask was given.
	 */
	FloatImage fmask;
	PsychoMorphForm psychomorph;

	public ImagePCA(Component parent, File f, File outDir, double varianceToExplain, MaskInterface mask, PsychoMorphForm psychomorph) {
		this.psychomorph = psychomorph;
		if (!psychomorph.getCalculateTemplate())
			averageTemplate = psychomorph.getRightTemplate();
		else
			averageTemplate = new Template();
		average = new FloatImage[3];
		dir = outDir;
		this.varianceToExplain = varianceToExplain;

		try {
			// Image and template names are walked in lockstep, one template per image.
			Batch batchFile = new Batch(f);
			Iterator<String> imageNames = batchFile.getImageFileIterator();
			Iterator<String> templateNames = batchFile.getTemplateFileIterator();
			totalCount = 0;
			while(imageNames.hasNext()) {
				String imgFile = imageNames.next().trim();
				// Surrounding quotes are stripped and the name is resolved against the batch
				// file's folder, so "\"a b.jpg\"" becomes <batch dir>/a b.jpg.
				if (imgFile.startsWith("\"") && imgFile.endsWith("\"")) {
					imgFile = imgFile.substring(1, imgFile.length() - 1);
				}
				imgFile = f.getParent() + File.separatorChar + imgFile;
				String temFile = templateNames.next().trim();
				if (temFile.startsWith("\"") && temFile.endsWith("\"")) {
					temFile = temFile.substring(1, temFile.length() - 1);
				}
				temFile = f.getParent() + File.separatorChar + temFile;
				File file = new File(imgFile);
				if (!file.exists()) {
					JOptionPane.showMessageDialog(parent, "Error reading image " + imgFile, "Error creating average", JOptionPane.ERROR_MESSAGE);
					// Returning here leaves average[0] null, which initialise reports as failure.
					return;
				}

				// The image is read so its height can be passed to readDAT for .dat templates.
				BufferedImage img = ImageIO.read(file);
				Template tem = new Template();
				// Only .dat and .tem templates are accepted; any other extension ends construction
				// with an error dialog.
				if (temFile.endsWith(".dat")) {
					if (!tem.readDAT(temFile, img.getHeight())) {
						JOptionPane.showMessageDialog(parent, "Error reading template " + temFile, "Error creating average", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				else if (temFile.endsWith(".tem")) {
					if (!tem.read(temFile)) {
						JOptionPane.showMessageDialog(parent, "Error reading template " + temFile, "Error creating average", JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					JOptionPane.showMessageDialog(parent, "Error reading template " + temFile, "Error creating average", JOptionPane.ERROR_MESSAGE);
					return;
				}
				templates.add(tem);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, "Input/output error " + e, "Error creating average", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		totalCount = templates.size();
		Template[] tems = new Template[templates.size()];
		tems = templates.toArray(tems);

		// With no right image loaded, the size is asked for; cancelling either prompt stops
		// construction, and non-numeric text throws NumberFormatException.
		Image rimg = psychomorph.getRightImage();
		if (rimg == null) {
			String wstr = JOptionPane.showInputDialog(parent, "Please specify the width of the output image", "300");
			if (wstr == null)
				return;
			outW = Integer.parseInt(wstr);
			String hstr = JOptionPane.showInputDialog(parent, "Please specify the height of the output image", "300");
			if (hstr == null)
				return;
			outH = Integer.parseInt(hstr);
		} else {
			outW = rimg.getWidth(parent);
			outH = rimg.getHeight(parent);
		}

		int normalisation = psychomorph.getNormalisation();

		// The average is computed before autoSize so that the resize acts on it.
		if (psychomorph.getCalculateTemplate()) {
			averageTemplate.average(templates, normalisation,
					psychomorph.getDelineator().getIZP().getNormPoints());
		}

		if (psychomorph.getAutoSize()) {
			averageTemplate.autoSize(outW, outH);
		}

		psychomorph.getRightImagePanel().setTemplate(averageTemplate);

		if (mask != null)
			fmask = mask.getAsFloatImage(averageTemplate, outW, outH, 0.0f, 1.0f);
		else
			fmask = null;

		for (int k=0;k<3;k++)
			average[k] = new FloatImage(outW, outH);

		count = 0;
		if (psychomorph.getTextureOption() == PsychoMorphForm.TEXTURE_MAG) {
			avMagPyr = new Pyramid();
			// levs is the whole part of log2(outW); for example, outW 300 gives 8.
			levs = (int) (Math.log (outW) / Math.log (2.0));
		}

		psychomorph.getRightImagePanel().paintImmediately(0, 0,
				psychomorph.getRightImagePanel().getWidth(),
				psychomorph.getRightImagePanel().getHeight());
	}

	public boolean process(ImageZoomPanel izp, boolean single) {
		FloatImage[] fimg = new FloatImage[3];
		Template tem = izp.getTemplate();

		boolean greyscale = false;

		// Float-mode images are warped channel by channel. Other images are warped once as a
		// BufferedImage and then split into three float channels. Both map from the image's own
		// template to averageTemplate at outW by outH.
		if (izp.inFloatMode()) {
			fimg = izp.getFloatImage();
			Warp warp = Warp.createWarp(psychomorph.getWarpType(),
											outW, outH,
											fimg[0].getWidth(), fimg[0].getHeight(), greyscale);
			warp.interpolate(tem, averageTemplate, true, true);
			for (int i=0;i<fimg.length;i++)
				fimg[i] = warp.warpFloatImage(fimg[i]);
			izp.setImage(fimg);
		} else {
			Image img = izp.getImage();
			BufferedImage bimg;
			if (img instanceof BufferedImage)
				bimg = (BufferedImage) img;
			else
				bimg = Transformer.ImageToBufferedImage(img, izp);
			Warp warp = Warp.createWarp(psychomorph.getWarpType(),
											outW, outH,
											bimg.getWidth(), bimg.getHeight(), greyscale);
			warp.interpolate(tem, averageTemplate, true, true);
			bimg = warp.warpImage(bimg);
			izp.setImage(bimg);

			for (int k=0;k<3;k++) {
				fimg[k] = new FloatImage();
			}
			FloatImage.convertImage(bimg, fimg[0],fimg[1],fimg[2]);
		}

		// Optional rescaling of each channel into 0..1, passing the mask when there is one.
		if(psychomorph.getPCANormalise()) {
			for (int k=0;k<3;k++) {
				if (fmask != null) {
					fimg[k].normalise(0f, 1f, fmask);
				} else {
					fimg[k].normalise(0f, 1f);
				}
			}
		}

		// finish re-reads these exact names, so the naming here and there must match; for example,
		// the third image's blue channel is tmp_2_2.fimg.
		for (int k=0;k<3;k++) {
			fimg[k].write(dir.getPath() + File.separator + "tmp_" + count
					+ "_" + k + ".fimg");
		}

		izp.setTemplate(averageTemplate);

		// addToAverage receives the number already averaged, so this must come before count is
		// incremented.
		for (int k=0;k<3;k++) {
			average[k].addToAverage(fimg[k], count);
		}

		if (izp.inFloatMode()) {
			psychomorph.getRightImagePanel().setImage(average);
		} else {
			BufferedImage avImg = FloatImage
					.reconvertImage(average[0], average[1], average[2]);
			psychomorph.getRightImagePanel().setImage(avImg);
		}

		count++;
		psychomorph.getRightImagePanel().paintImmediately(0, 0,
				psychomorph.getRightImagePanel().getWidth(),
				psychomorph.getRightImagePanel().getHeight());

		return true;
	}

	public void finish() {
		// Build the matrix of dot products between the mean-subtracted warped images
		boolean mask = psychomorph.getPCAMaskOut();
		FloatImage[] current = new FloatImage[3];
		FloatImage[] other = new FloatImage[3];
		// The matrix is images by images rather than pixels by pixels, so 50 images give a 50 by
		// 50 matrix at any resolution.
		BigMat mat = new BigMat(count, count);
		for (int i=0;i<3;i++) {
			current[i] = new FloatImage();
			other[i] = new FloatImage();
		}
		for (int i=0;i<count;i++) {
			for (int k=0;k<3;k++) {
				current[k].read(dir.getPath() + File.separator + "tmp_" + i + "_" + k
						+ ".fimg");
				current[k].subtract(average[k]);
			}
			// Only the upper triangle is computed and mirrored, and each entry sums the dot
			// products of the three channels. The other image is re-read from disk for every pair.
			for (int j=i;j<count;j++) {
				float dp = 0.0f;
				for (int k=0;k<3;k++) {
					other[k].read(dir.getPath() + File.separator + "tmp_" + j + "_" + k
							+ ".fimg");
					other[k].subtract(average[k]);
					if (fmask != null) {
						dp += current[k].dotProduct(other[k],fmask);
					} else {
						dp += current[k].dotProduct(other[k]);
					}
				}
				mat.put(i, j, dp);
				mat.put(j, i, dp);
			}
		}

		BigMat eigenvectors = new BigMat(count, count);
		double[] eigenvalues = new double[count];
		int[] nrot = { 0 };
		// jacobi fills the eigenvalues and the eigenvector columns, and nrot receives the rotation
		// count.
		mat.jacobi(eigenvalues, eigenvectors, nrot);

		// order records each sorted eigenvalue's original index, so eigenvectors.get(j, order[i])
		// takes the column matching the i-th sorted eigenvalue.
		int[] order = new int[eigenvalues.length];
		for (int i=0;i<eigenvalues.length;i++)
			order[i] = i;
		PCA.quickSort(eigenvalues, order, 0, eigenvalues.length);

		double varExplained = 0.0d;
		int maxCount = 0;
		count = eigenvalues.length;

		double totalVariance = 0.0;
		for (int i=0;i<eigenvalues.length;i++) {
			totalVariance += eigenvalues[i];
		}

		// Components are added until the target fraction is reached. For eigenvalues 6, 3 and 1
		// with a target of 0.85, the fractions 0.6 and then 0.9 give maxCount 2; a target of 0
		// keeps none.
		while(varExplained < varianceToExplain && maxCount < eigenvalues.length) {
			varExplained += eigenvalues[maxCount]/totalVariance;
			maxCount++;
		}

		double[] variance = new double[eigenvalues.length];

		// Now write out the eigenvectors too
		FloatImage[] comps = new FloatImage[3];
		FloatImage warped = new FloatImage();
		PrintWriter pw = null;
		try {
			String[] colLet = {"R","G","B"};
			pw = new PrintWriter(dir.getPath() + File.separator
					+ "images.pci");
			pw.println("Version 1");
			pw.println("average.tem");
			pw.println("averageR.fimg");
			pw.println("averageG.fimg");
			pw.println("averageB.fimg");
			pw.println("" + maxCount);
			averageTemplate.write(dir.getPath() + File.separator + "average.tem");
			for (int k=0;k<3;k++) {
				average[k].write(dir.getPath() + File.separator + "average" + colLet[k] + ".fimg");
			}
			// Each component image is the eigenvector-weighted sum of the mean-subtracted images,
			// which carries the small matrix's eigenvector into pixel space.
			for (int i=0;i<maxCount;i++) {
				for (int k=0;k<3;k++) {
					comps[k] = new FloatImage(average[0].getWidth(), average[0].getHeight());
				}
				variance[i] = eigenvalues[i] / totalVariance;
				for (int j=0;j<eigenvectors.getWidth();j++) {
					for (int k=0;k<3;k++) {
						warped.read(dir.getPath() + File.separator + "tmp_" + j + "_" + k + ".fimg");
						warped.subtract(average[k]);
						comps[k].add(warped, (float) eigenvectors.get(j,order[i]));
					}
				}

				// The length over all three channels, counted within the mask when one exists, is
				// used to scale the component to unit length.
				float dp = 0.0f;
				if (fmask == null) {
					for (int k=0;k<3;k++) {
						dp += comps[k].dotProduct(comps[k]);
					}
				} else {
					for (int k=0;k<3;k++) {
						dp += comps[k].dotProduct(comps[k], fmask);
					}
				}

				dp = (float) Math.sqrt(dp);
				// The unit component is written, then scaled back and added to the average so the
				// left panel previews average plus component.
				for (int k=0;k<3;k++) {
					comps[k].scale(1.0f / dp);
					if (mask)
						comps[k].mask(fmask);
					comps[k].write(dir.getPath() + File.separator + "pca" + colLet[k] + i + ".fimg");
					comps[k].scale(dp);
					comps[k].add(average[k]);
					if (mask)
						comps[k].mask(fmask);
				}
				// Each component adds four index lines: its eigenvalue and its R, G and B file
				// names, after the header's version, template, three average files and component
				// count.
				pw.println("" + eigenvalues[i]);
				pw.println("pcaR" + i + ".fimg");
				pw.println("pcaG" + i + ".fimg");
				pw.println("pcaB" + i + ".fimg");
				psychomorph.getLeftImagePanel().setImage(comps);
				psychomorph.getLeftImagePanel().setTemplate(averageTemplate);
				psychomorph.getLeftImagePanel().paintImmediately(0, 0,
						psychomorph.getLeftImagePanel().getWidth(),
						psychomorph.getLeftImagePanel().getHeight());
			}
			pw.flush();
			pw.close();

			if (mask) {
				for (int k=0;k<3;k++) {
					average[k].mask(fmask);
					average[k].write(dir.getPath() + File.separator + "average" + colLet[k] + "_masked.fimg");
				}
			}

			// Temporary files are removed only when everything before succeeded; after an
			// IOException they remain.
			for (int i=0;i<count;i++) {
				for (int k=0;k<3;k++) {
					File tmpFile = new File(dir.getPath() + File.separator + "tmp_" + i + "_" + k + ".fimg");
					tmpFile.delete();
				}
			}
		} catch (IOException e) {
			if (pw != null)
				pw.close();
			JOptionPane.showMessageDialog(null, "Input/output error " + e, "Error creating PCA", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	public String getName() {
		return "Image PCA";
	}

	public boolean initialise(PsychoMorphForm psychomorph) {
		this.psychomorph = psychomorph;
		// The constructor stops before the averages exist when a read fails or a size is cancelled.
		return average[0] != null;
	}

	public boolean getReadTemplate() {
		return true;
	}

	public boolean getWriteTemplate() {
		return false;
	}

	public boolean getWriteImage() {
		return false;
	}
}
