/*
 * Fits a partial least squares model of an image batch against a matrix of dependent variables,
 * one latent vector at a time. train standardises the dependent columns and the first channel of
 * each image, then keeps every standardised image in temporary storage as a residual. For each
 * latent vector it builds a weight image, scores, a loading image and per-column coefficients,
 * then deflates both the stored images and a copy of the dependent matrix. Average, deviation,
 * weight and loading images go to .fimg files, and per-vector explained-variance fractions go to
 * Variances.csv. setIndependentData(Batch) and setDependentData(BigMat) must be called before
 * train; most other interface methods throw UnsupportedOperationException.
 */
package Braratia.Stats;

import Braratia.BigMat;
import Braratia.CSVFile;
import Braratia.DataBase.Batch;
import Braratia.DataBase.ImageIterator;
import Braratia.DataBase.TemparyFiles.Stub;
import Braratia.DataBase.TemparyFiles.TemparyFileHandler;
import Braratia.DataBase.TemparyFiles.TemparyImageHandler;
import Braratia.DataBase.iniFile;
import Braratia.FloatImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

import javax.imageio.ImageIO;

/**
 * This is an implementation of the image PLS algoithm.
 *
 * Not finished nor tested.
 */
public class ImagePLS implements DataReducer, Regressor, ImageDataHandler {
	/**
	 * Images whose first channel forms the independent data; train attempts one latent vector per
	 * image in this batch.
	 */
	protected Batch imageFiles = new Batch();

	/**
	 * Dependent matrix addressed as (column, row): train reads variable i of image j with get(i,
	 * j), so it needs one row per image and one column per dependent variable.
	 */
	protected BigMat Y = new BigMat();

	/**
	 * For the current latent vector, W[j][0] is the sum of residual images each weighted by
	 * dependent column j; it is rebuilt at the start of every latent vector.
	 */
	private FloatImage[][] W = new FloatImage[0][0];
	/**
	 * Squared length of each W[j][0], accumulated alongside it; the largest entry picks the
	 * reference column used to form the weight image.
	 */
	double[] lambda = new double[0];
	/**
	 * Unit-length weight image of the most recent latent vector.
	 */
	private FloatImage w = new FloatImage();
	/**
	 * Per-pixel mean of the first channels across the batch, set by train; getInputDimensions
	 * reads its size.
	 */
	protected FloatImage averageImage = new FloatImage();
	protected FloatImage stdevImage = new FloatImage();

	/**
	 * Share of the total sum of squares that each latent vector explains in the images (varX) and
	 * in the dependent matrix (varY); entries stay zero for vectors skipped because their weight
	 * image was zero.
	 */
	protected double[] varX = new double[0];
	protected double[] varY = new double[0];

	/**
	 *
	 * @param images
	 */
	@Override
	public void setIndependentData(Batch images) {
		imageFiles = images;
	}

	@Override
	public void setIndependentData(BigMat data) {
		throw new UnsupportedOperationException("This type of statistical model prefers images.");
	}

	@Override
	public void setDependentData(BigMat data) {
		// Stored as given; train only reads Y and does all scaling and deflation on Y.copy().
		Y = data;
	}



	/**
	 * @param stats
	 * @return
	 */
	@Override
	public boolean train(boolean stats) {
		int noLatentVectors = imageFiles.size();
		int noEigens = Y.getWidth();

		varX = new double[noLatentVectors];
		varY = new double[noLatentVectors];
		double lastVarY = Double.MAX_VALUE;
		double lastVarX = Double.MAX_VALUE;
		double cumVarY = 0.0d;
		double cumVarX = 0.0d;

		TemparyImageHandler tempSpace = new TemparyImageHandler(imageFiles.getBaseDirectory());
		try {
		int noImages = imageFiles.size();
		ImageIterator imageIter = imageFiles.getImageIterator();
		imageIter.setGrayScale(false);
		imageIter.setInterleave(true);
		// Handles into temporary storage, one per image in iterator order; every later pass
		// fetches the residual images through them and writes them back.
		TemparyImageHandler.Stub[] residualImages = new TemparyImageHandler.Stub[imageFiles.size()];

		// calculate the residuals of the Y variables
		BigMat Yresid = Y.copy();
		double[] meanY = new double[noEigens];
		double[] stdY = new double[noEigens];

		for (int i=0;i<Y.getWidth();i++) {
			meanY[i] = 0.0d;
			for (int j=0;j<Y.getHeight();j++) {
				meanY[i]+=Y.get(i, j);
			}
			meanY[i]/=Y.getHeight();
		}
		// Population deviation: the summed squares are divided by the row count, not by one less.
		for (int i=0;i<Y.getWidth();i++) {
			stdY[i] = 0.0d;
			for (int j=0;j<Y.getHeight();j++) {
				Yresid.put(i, j, (float)(Y.get(i, j)-meanY[i]));
				stdY[i] += Yresid.get(i, j)*Yresid.get(i, j);
			}
			stdY[i] /= Y.getHeight();
			stdY[i] = Math.sqrt(stdY[i]);
		}

		// Each centred column is divided by its deviation. Example: a column 1, 2, 3 has mean 2
		// and deviation sqrt(2/3) ≈ 0.816, so it becomes -1.22, 0, 1.22.
		for (int i=0;i<Y.getWidth();i++) {
			double temp = 1.0d/stdY[i];
			for (int j=0;j<Y.getHeight();j++) {
				Yresid.put(i, j, Yresid.get(i, j)*temp);
			}
		}

		// Total sum of squares of the standardised dependent matrix, the denominator for varY.
		double sumSqY = Yresid.sumSquares();
		double sumSqX = 0.0d;
		int i=0;


		while(imageIter.hasNext()) {
			FloatImage[] fimg = imageIter.next();
			// The first image fixes the size of the average and deviation images, and every later
			// image is accumulated into them.
			if (i==0) {
				averageImage = new FloatImage(fimg[0].getWidth(), fimg[0].getHeight());
				stdevImage = new FloatImage(fimg[0].getWidth(),fimg[0].getHeight());
			}
			averageImage.addToAverage(fimg[0], i);
			stdevImage.addToVarianceSquared(fimg[0], i);
			// Only the first channel of each image is averaged and stored.
			residualImages[i] = tempSpace.add(fimg[0], "fimg"+i);
			i++;
		}
		// The squared mean is subtracted pixel by pixel and the square root taken, giving the
		// deviation image that divides every residual below.
		FloatImage meanSq = averageImage.copy();
		meanSq.multiply(meanSq);
		stdevImage.subtract(meanSq);
		stdevImage.sqrt();

		averageImage.write("average.fimg");

		stdevImage.write("stdev.fimg");

		// subtract off mean and scale images
		for (int imageIndex=0;imageIndex<noImages;imageIndex++) {
			FloatImage fimg = tempSpace.get(residualImages[imageIndex]);
			fimg.subtract(averageImage);
			fimg.invScale(stdevImage);
			tempSpace.update(fimg, residualImages[imageIndex]);
			sumSqX += fimg.dotProduct(fimg);
		}

		// start latent vector calculation
		for (int l=0;l<noLatentVectors;l++) {
			lambda = new double[noEigens];
			W = new FloatImage[noEigens][1];
			// setup
			FloatImage fimg = tempSpace.get(residualImages[0]);
			// The first image seeds W[j] = y(j,0) x(0), and lambda[j] starts as the squared length
			// of that image.
			for (int eigenIndex=0;eigenIndex<noEigens;eigenIndex++) {
				W[eigenIndex][0] = fimg.copy();
				W[eigenIndex][0].scale((float)Yresid.get(eigenIndex, 0)); //W = y_1 u
				lambda[eigenIndex] = Yresid.get(eigenIndex, 0)*Yresid.get(eigenIndex, 0) * fimg.dotProduct(fimg);
			}
			// update

			for (int imageIndex=1;imageIndex<noImages;imageIndex++) {
				fimg = tempSpace.get(residualImages[imageIndex]);
				for (int j=0;j<noEigens;j++) {
					FloatImage temp = fimg.copy();
					temp.scale((float)Yresid.get(j, imageIndex));// y_i*u
					// Uses |W + y u|^2 = |W|^2 + 2y u·W + y^2 u·u, so the dot product with W must
					// be taken before temp is added on the next line; reversing the order would
					// count the new image twice.
					lambda[j] += 2*Yresid.get(j, imageIndex)*fimg.dotProduct(W[j][0])+(Yresid.get(j, imageIndex)*Yresid.get(j, imageIndex)*fimg.dotProduct(fimg));
					W[j][0].add(temp);// W = y_1 y+i u
					// u'Aw = u' (y_1 u + y_2 u + ... + y_i u)
					//   = u'(y_1 u)+ 2 u' (y_2 u) + u'(y_2 u) ...
				}
			}
			// pick the lambda to use
			w = new FloatImage(W[0][0].getWidth(),W[0][0].getHeight());
			int off = 0;
			// A strict comparison keeps the earliest column on ties.
			double highest = lambda[0];
			double sum=lambda[0];
			for (int j=1;j<lambda.length;j++) {
				if (lambda[j]>highest) {
					off = j;
					highest = lambda[j];
				}
				sum+=lambda[j];
			}
			// create w
			for (int j=0;j<noEigens;j++) {
				double temp = W[j][0].dotProduct(W[off][0]);
				FloatImage scaled = W[j][0].copy();
				scaled.scale((float)temp);
				w.add(scaled);
			}
			// stabilise w
			double temp = Math.sqrt(w.dotProduct(w));
			if (temp==0.0d) {
				// The residuals are used up: this latent vector and its loading stay zero.
				w = new FloatImage(w.getWidth(), w.getHeight());
				w.write("w"+l+".fimg");
				w.write("p"+l+".fimg");
				continue;
			}
			// Normalising to unit length makes each score t below a plain projection onto w.
			w.scale((float)(1.0d/temp));
			w.write("w"+l+".fimg");
			W = null;// cleanup
			// update X-weights
			double[] t = new double[noImages];
			double[] b = new double[noEigens];
			// calculate t
			FloatImage p = new FloatImage(w.getWidth(), w.getHeight());
			// t[i] = x(i) · w, and p accumulates t[i] x(i); the inner loop adds this noEigens
			// times per image, which the divisor below cancels.
			for (int imageIndex=0;imageIndex<noImages;imageIndex++) {
				for (int j=0;j<noEigens;j++) {
					fimg = tempSpace.get(residualImages[imageIndex]);
					t[imageIndex] = fimg.dotProduct(w);
					// t = x'w
					fimg.scale((float)t[imageIndex]);
					// est_x = tw
					p.add(fimg);
				}
			}
			// calculate loading matrix p
			temp = noEigens*Functions.dotProduct(t, t);
			// The loading p is divided by the squared score length (p was summed once per dependent
			// variable above) before it is written and used for deflation.
			p.scale((float)(1.0d/temp));
			p.write("p"+l+".fimg");

			// calculate scores b
			b = Yresid.multiplyTranspose(t);
			Functions.scaleInPlace(b, 1.0d/Functions.dotProduct(t, t));

			// subtract off estimates from the images
			double thisVarX = 0.0d;
			// Deflation subtracts t[i] p from each image and t[i] b from row i of Yresid, so the
			// next latent vector sees only what remains; thisVarX is the images' residual sum of
			// squares afterwards.
			for (int imageIndex=0;imageIndex<noImages;imageIndex++) {
				// remove x estimate
				fimg = tempSpace.get(residualImages[imageIndex]);
				FloatImage tempImage = p.copy();
				tempImage.scale((float)t[imageIndex]);
				fimg.subtract(tempImage);
				tempSpace.update(fimg, residualImages[imageIndex]);
				thisVarX += fimg.dotProduct(fimg);
				// remove y estimate
				for (int j=0;j<noEigens;j++) {
					Yresid.put(j, imageIndex, Yresid.get(j, imageIndex)-(t[imageIndex]*b[j]));
				}
			}
			// Subtracting the running total turns the cumulative explained fraction into this
			// vector's share. Example: with sumSqX 100 and residuals 70, then 60, varX becomes
			// 0.3, then 0.1.
			lastVarX = varX[l] = ((sumSqX-thisVarX)/(sumSqX))-cumVarX;
			cumVarX+=lastVarX;

			lastVarY = varY[l] = ((sumSqY-Yresid.sumSquares())/(sumSqY))-cumVarY;
			cumVarY+=lastVarY;
		}

		// cleanUp runs even when an exception is thrown above.
		} finally {
			tempSpace.cleanUp();
		}

		// output variances
		double[][] tempMat = new double[2][varY.length];
		tempMat[0] = varX;
		tempMat[1] = varY;
		CSVFile tempOut = new CSVFile(tempMat);
		try {
			tempOut.write(new File("Variances.csv"),",",false,false);
		} catch (IOException ex) {
			System.out.println("Fail");
		}

		return true;
	}

	@Override
	public void setOutputDimensions(int d) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getOutputDimensions() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean read(iniFile file) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setTargetDependentVariance(double variance) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double getTargetDependentVariance() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setTargetIndependentVariance(double variance) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double getTargetIndpendentVariance() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setEpsilon(double e) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double getEpsilon() {
		throw new UnsupportedOperationException("Not supported yet.");
	}




	@Override
	public double[] predict(BigMat values) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setDependentData(double[] data) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double getSumSquaredResiduals() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean outputStatistics(File statsFile) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public StringBuffer outputStatistics() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean read(File f) throws FileNotFoundException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean write(File file) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean write(PrintStream out) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double[] reduce(FloatImage r, FloatImage g, FloatImage b) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public FloatImage[] reconstructImage(double[] in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Writes 257 constant 100x100 JPEG images, with values 0 to 256 in steps of 1, as test<i>.jpg,
	 * plus each value on its own row in test.txt. The directory is concatenated directly, so it
	 * must end with a separator.
	 */
	protected static void buildTestSet(String directory) throws IOException {
		// generate and output test images
		float max = 256.0f;
		float min = 0.0f;
		float step = 1.0f;
		int size = (int)((max-min)/step)+1;
		float val = min;
		FloatImage gen;
		FloatImage zero = new FloatImage(100,100);
		for (int x=0;x<zero.getWidth();x++) {
			for (int y=0;y<zero.getHeight();y++) {
				zero.set(x, y, 0.0f);
			}
		}
		double data[][] = new double[size][1];
		for (int i=0;i<size;i++) {
			gen = new FloatImage(100,100);
			for (int x=0;x<gen.getWidth();x++) {
				for (int y=0;y<gen.getHeight();y++) {
					gen.set(x, y, val);
				}
			}
			// The same grey image is passed as all three channels.
			BufferedImage img = FloatImage.reconvertImage(gen, gen, gen);
			ImageIO.write(img, "JPEG", new File(directory+"test"+i+".jpg"));
			data[i][0] = val;
			val+=step;
		}
		CSVFile dataFile = new CSVFile(data);
		dataFile.write(new File(directory+"test.txt"), ",", false, false);
	}

	/**
	 * Test code
	 *
	 * @param args
	 * @throws IOException
	 */
	public static void main(String args[]) throws IOException {
		// Builds the test set and sets the stub cache handler, then trains on the batch file named
		// by args[0] and the dependent-variable CSV named by args[1].
		buildTestSet("c:\\sample\\test\\");
		TemparyFileHandler tfh = new TemparyFileHandler("C:\\Sample\\patches\\temp\\");
		// The cache handler is set before any image goes into temporary space.
		Stub.setCacheHandler(tfh);
		ImagePLS ipls = new ImagePLS();
		Batch batch = new Batch();
		batch.read(new File(args[0]));
		ipls.setIndependentData(batch);
		CSVFile dependentVariables = new CSVFile(new File(args[1]), ",", false);
		ipls.setDependentData(dependentVariables.getAsBigMat());
		ipls.train(true);
	}

	/**
	 * Not Implemented
	 *
	 * @param file
	 * @param name
	 * @return
	 */
	@Override
	public boolean write(iniFile file, String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double[] reduceIndependent(double[] in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double[] reconstructIndependent(double[] in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double[] reduceDependent(double[] in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double[] reconstructDependent(double[] in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public BigMat reduceIndependent(BigMat in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public BigMat reconstructIndependent(BigMat in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public BigMat reduceDependent(BigMat in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public BigMat reconstructDependent(BigMat in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getInputDimensions() {
		// Returns the pixel count of the average image, so it reflects the data only after train
		// has run.
		if (averageImage!=null) {
			return averageImage.getHeight()*averageImage.getWidth();
		}
		return 0;
	}

	@Override
	public void getModelInformation(ModelInformation mi) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * A feature (projection) transformation of the input data.
	 *
	 * @see Regressor#apply(BigMat)
	 */
	@Override
	public BigMat apply(BigMat in) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setTargetKaiserGuttman() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void getModelInformation(ModelResults result) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
