package Braratia.mdl;

import Braratia.BigMat;
import Braratia.FloatImage;
import Braratia.PCA;
import Braratia.PCI;
import Braratia.Powell;
import Braratia.PowellException;
import Braratia.Template;
import Braratia.aam.OpenGLwarp;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;

/**
 * A class built from Powell which builds a MDL active shape model.
 */
public class MDL2D extends Powell {
	OpenGLwarp warp; //for warping image
	PCA pca; //contains the shape model, made form average and eigenvectors
	PCI pci; //contains the colour model built from the other images
	BufferedImage bimg; //a start image
	double[] average; //the average model.
	Vector <Point2D.Float> averagePoints; //average model already converted to an array of points.
	Vector <Point2D.Float> currentPoints; //temporary for current image.
	/**
	 * These are the weights of the shape and colour terms in func(). The constructor replaces both
	 * defaults.
	 */
	double shapeError = 0.5;
	double colourError = 0.5;
	FloatImage[] original; //original image as [Y, Cb, Cr]
	int width, height; 
	boolean debug = false;
	/**
	 * Shared by all instances, this number keeps debug and warp file names from overwriting each
	 * other.
	 */
	static int count = 0;

	public MDL2D(int w, int h, BufferedImage bimg, double[] currentParams,
			ArrayList<BufferedImage> images, ArrayList<double[]> params,
			double shapeError, double colourError) {
		this.shapeError = shapeError;
		this.colourError = colourError;
		width = w;
		height = h;
		// Must run first, because buildPCA assigns average, which the next line reads.
		pca = buildPCA(params);
		averagePoints = paramsToPoints(average, w, h);
		currentPoints = paramsToPoints(currentParams, w, h);
		// Border points are added to both lists so the warp covers the whole image.
		OpenGLwarp.addAffineBorderPoints(averagePoints, currentPoints, w, h, true);
		// The warp must exist before buildPCI runs. That method reuses it and overwrites
		// currentPoints and averagePoints.
		warp = new OpenGLwarp(w, h, bimg, currentPoints, averagePoints);
		
		original = new FloatImage[3];
		//Create a set of FloatImages for YCbCr.
		for (int i=0 ; i<3 ; i++) {
			original[i] = new FloatImage();
		}
		//Initialise the FloatImages to the image in YCbCr format.
		FloatImage.convertImage(bimg, original[0], original[1], original[2]);
		this.bimg = bimg;
		pci = buildPCI(w, h, images, params);
	}
	
	/**
	 * Converts the normalised params from the average model into array of points (in face coords).
	 * @param params The array of normalised model params.
	 * @param w, h The size of the image that the points are being convedred for.
	 * @return A Vector of points that represent the model.
	 */	
	static Vector<Point2D.Float> paramsToPoints(double[] params, int w, int h) {
		// Params are interleaved as x0, y0, x1, y1, ... in 0..1 face coords. An odd length throws
		// at params[i+1]. Example: 0.5 with w=200 gives x=100.
		Vector<Point2D.Float> points = new Vector<Point2D.Float>();
		for (int i=0 ; i<params.length ; i++) {
			Point2D.Float p = new Point2D.Float((float)params[i]*w, (float)params[i+1]*h);
			i++;
			points.add(p);
		}
		return points;
	}

	/**
	 * Get the centre point of a face model
	 * @param param The model
	 * @return Centre point
	 */
	static double[] getCentre(double[] param) {
		// The mean of the points. An empty array gives NaN.
		double[] res = new double[2];
		for (int i=0 ; i<param.length/2 ; i++) {
			res[0] += param[2*i];
			res[1] += param[2*i+1];
		}
		res[0] /= param.length/2.0;
		res[1] /= param.length/2.0;
		return res;
	}

	/**
	 * Get the mean squared distance of the model points from the centre of a model.
	 * @param param The model
	 * @param centre The centre point.
	 * @return The mean squared distance of model points from the centre point. 
	 */
	static double getMean(double[] param, double[] centre) {
		double res = 0;
		for (int i=0 ; i<param.length/2 ; i++) {
			double x = param[2*i]-centre[0];
			double y = param[2*i+1]-centre[1];
			res += (x*x+y*y);
		}
		res /= param.length/2.0;
		return res;
	}

	/**
	 * Gets the mean radius and centre of all the models (in ArrayList params) and 
	 * normalises the mean model for size and position in the image. This is the average model.
	 * @param params A list of 2D models of faces. Each model consists of model params - the positions
	 * (x,y) of the key points in the model.  These are normalised to face coords, which run 
	 * {0,0} (left,top) and are scaled to a width and height of 1.
	 * @return The average model.
	 */
	double[] getMean(ArrayList<double[]> params) {
		// Every model must have the same length as the first one. An empty list throws.
		double[] mean = new double[params.get(0).length];
		double meanRad = 0; //the average radius amongst all the models
		for (int i=0 ; i<params.size() ; i++) {
			double[] p = params.get(i);
			for (int j=0 ; j<mean.length ; j++) {
				mean[j] += p[j]; //sum the means
			}
			meanRad += getMean(p, getCentre(p)); //add the radius
		}
		//divide by the number of models to get the average model
		for (int j=0 ; j<mean.length ; j++) {
			mean[j] /= params.size();
		}
		meanRad /= params.size();
		//normalise the mean to get average size and position of the faces.
		double[] meanCentre = getCentre(mean);
		double meanR = getMean(mean, meanCentre);
		for (int i=0 ; i<mean.length/2 ; i++) {
			double x = mean[2*i] - meanCentre[0];
			double y = mean[2*i+1] - meanCentre[1];
			mean[2*i] = x*meanRad/meanR + meanCentre[0]; 
			mean[2*i+1] = y*meanRad/meanR + meanCentre[1]; 
		}
		return mean;
	}

	/**
	 * Normalises the 2D face model by performing a least squares affine fit
	 * of param to the mean, minimising the square distances between them.  That is -
	 * <pre>
	 * cost = \sum_i (m_ix - x_i*X_0 - y_i*X_1 - X_2)^2 + (m_iy - x_i*Y_0 - y_i*Y_1 - Y_2)^2.
	 * </pre>
	 * In practice, the appropriate matrix and vector sums are calculated first and used with:
	 * <pre>
	 * [X_0]   [x^2      xy      x]-1 [\sum mx x]
	 * [X_1] = [xy       y^2     y]   [\sum mx y]
	 * [X_2]   [x        y       n]   [\sum mx ]
	 * [Y_0]   [x^2      xy      x]-1 [\sum my x]
	 * [Y_1] = [xy       y^2     y]   [\sum my y]
	 * [Y_2]   [x        y       n]   [\sum my ]
	 * </pre> 
	 * These are used as coefficients of the affine transformation applied to param.
	 * 
	 * @param param The model params to be normalised.  These should be the positions of the keypoints
	 * in face coords.
	 * @param mean The average model.
	 * @return The normalised face model.
	 */
	double[] getNormalised(double[] param, double[] mean) {
		// Accumulates the normal equations of the least-squares affine fit. One matrix serves both
		// the x and the y targets.
		Matrix3d mat = new Matrix3d();
		Vector3d X = new Vector3d();
		Vector3d Y = new Vector3d();
		for (int i=0 ; i<param.length/2 ; i++) {
			double x = param[2*i];
			double y = param[2*i+1];
			mat.setElement(0, 0, mat.getElement(0, 0) + x*x);
			mat.setElement(0, 1, mat.getElement(0, 1) + x*y);
			mat.setElement(0, 2, mat.getElement(0, 2) + x);
			mat.setElement(1, 1, mat.getElement(1, 1) + y*y);
			mat.setElement(1, 2, mat.getElement(1, 2) + y);
			X.x += mean[2*i] * x;
			X.y += mean[2*i] * y;
			X.z += mean[2*i];
			Y.x += mean[2*i+1] * x;
			Y.y += mean[2*i+1] * y;
			Y.z += mean[2*i+1];
		}
		// The matrix is symmetric, so only the upper triangle was summed. It is mirrored here.
		mat.setElement(1, 0, mat.getElement(0, 1));
		mat.setElement(2, 0, mat.getElement(0, 2));
		mat.setElement(2, 1, mat.getElement(1, 2));
		// The corner entry is n, the number of points.
		mat.setElement(2, 2, param.length/2);
		// The matrix is singular when all points are collinear. The exception is only logged, and
		// execution carries on with mat as it then stands.
		try {
			mat.invert();
		} catch(SingularMatrixException e) {
			System.out.println("mat = "+mat.toString());
			e.printStackTrace();
		}
		// The products are the affine coefficients. If param equals mean, X becomes (1,0,0) and Y
		// becomes (0,1,0), which is the identity.
		mat.transform(X);  //X = [m00 m01 m02][X.x]
		mat.transform(Y);  //Y = [m10 m11 m12][X.y]
		                   //    [m20 m21 m22][X.z]

		double normalised[] = new double[param.length];
		for (int i=0 ; i<param.length/2 ; i++) {
			double x = param[2*i];
			double y = param[2*i+1];
			normalised[2*i] = X.x*x + X.y*y + X.z;
			normalised[2*i+1] = Y.x*x + Y.y*y + Y.z;
		}
		return normalised;
	}

	/**
	 * Normalises every model in the list to the average model.
	 * @param params A list of face models.
	 * @return The normalised face models.
	 */
	ArrayList<double[]> getNormalised(ArrayList<double[]> params) {
		double[] mean = getMean(params);
		ArrayList<double[]> normalised = new ArrayList<double[]>();
		for (int i=0 ; i<params.size() ; i++) {
			normalised.add(getNormalised(params.get(i), mean));
		}
		return normalised;
	}

	/**
	 * Builds a PCA object using the Principal Component Analysis to compute the PCA matrix.
	 * Builds the shifts from the list of face models in params.  Factory method - it changes the states
	 * of this class.
	 * @param params A list of face models which are used to build the shape model.
	 * @return A PCA object that has the shape model.
	 * @see #getNormalised(ArrayList)
	 * @see #getNormalised(double[], double[])
	 */
	PCA buildPCA(ArrayList<double[]> params) {
		//n=number of facial points*2, nt = number of models used
		//to create BigMat (n x nt), copy the shifts data.
		BigMat mat = new BigMat(params.get(0).length, params.size());
		// Each column is one normalised model, with rows as coordinates.
		ArrayList<double[]> normalised = getNormalised(params);
		for (int i=0 ; i<params.size() ; i++) {
			double[] p = normalised.get(i);
			for (int j=0 ; j<p.length ; j++) {
				mat.put(j, i, p[j]);
			}
		}
		//Get the PCA object and create the shape model shifts from mat.
		PCA pcaData = new PCA();
		//use the average to get the PCA with average set up properly?
		average = new double[params.get(0).length];
		pcaData.buildPCAandAverage(mat, average);
		return pcaData;
	}

	/**
	 * Builds a PCI object - the colour model - from the images warped to the average shape.
	 * @param w, h The image size
	 * @param images The images, in the same order as in params
	 * @param params The model parameters for each image
	 * @return A PCI object that has the colour model.
	 */
	PCI buildPCI(int w, int h, ArrayList<BufferedImage> images, ArrayList<double[]> params) {
		PCI pciData = new PCI();
		ArrayList<BufferedImage> warped = new ArrayList<BufferedImage>();
		// images and params must have the same length and order.
		for (int i=0 ; i<images.size() ; i++) {
			BufferedImage buffImg = images.get(i);
			double[] p = params.get(i);
			//warp image to the average shape
			warp.setImage(buffImg); //might cause problems - may need to create a new warp.
			// This overwrites the instance's point fields on every pass.
			currentPoints = paramsToPoints(p, w, h);
			averagePoints = paramsToPoints(average, w, h);
			OpenGLwarp.addAffineBorderPoints(averagePoints, currentPoints, w, h, true);
			warp.setPoints(currentPoints, averagePoints);
			FloatImage[] warpedFimg = warp.getResult();
			BufferedImage warpedImg = FloatImage.reconvertImage(warpedFimg[0], warpedFimg[1], warpedFimg[2]);
			try {
				// Writes each warped image to the working directory. A write failure is only
				// logged.
				ImageIO.write(warpedImg, "jpeg", new File("pci_warped_"+count+".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			count++;
			warped.add(warpedImg);
		}
		pciData.build(warped, 0.9); //only 90% of variance covered
		return pciData;
	}
	
	/**
	 * Calculates the error beteen the target and the model.
	 * Need to separately add a shapeError factor and a colour model error factor.
	 * The shapeError factor is the squared difference between the reconstructed parameters
	 * and the normalised start parameters.  That makes sense because we want the shape model
	 * fitted to the image to look like a face.
	 * The colour model error factor is the squared difference between the reconstructed template
	 * image and the image warped to start params.  If this result in symetrical and smoothly varying
	 * edges to the face symmetrical and smoothly varying colour edges in the reconstruction will
	 * give a similar result.
	 * @param params The model parameters, note that these will be normalised
	 * @return The error between the computed target and the model.
	 */
	public double func(double[] params) {
		double error = 0;	
		
		//in face coords
		currentPoints = paramsToPoints(params, width, height);
		averagePoints = paramsToPoints(average, width, height);
		OpenGLwarp.addAffineBorderPoints(averagePoints, currentPoints, width, height, true);
		warp.setPoints(currentPoints, averagePoints);
		warp.setImage(bimg);
		
		// The image is warped from the params shape to the average shape so it can be compared
		// with the colour model.
		FloatImage[] fimg = warp.getResult();
		if (debug) {
			BufferedImage img = FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2]);
			try {
				ImageIO.write(img, "jpeg", new File("funcWarped"+count+".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		float[] pcaColComps = pci.analyse(fimg);
		FloatImage[] recon = pci.reconstruct(pcaColComps);
		if (debug) {
			BufferedImage img2 = FloatImage.reconvertImage(recon[0], recon[1], recon[2]);
			try {
				ImageIO.write(img2, "jpeg", new File("funcRecon"+count+".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Shape term: normalise to average, project onto the shape model, reconstruct, then fit
		// back onto params, so only the part the model cannot express counts.
		double[] shifts = getNormalised(params, average);
		double[] pcaShpComps = pca.analyse(shifts, average);
		double[] reconShp = pca.reconstruct(pcaShpComps, average);
		double[] normalised = getNormalised(reconShp, params);
		for (int i=0 ; i<params.length ; i++) {
			double e = (params[i] - normalised[i]);
			error += (shapeError*(e*e));
		}
		// Source and target are swapped here so the reconstruction is warped from the average
		// shape back to the params shape.
		averagePoints = paramsToPoints(average, width, height);
		currentPoints = paramsToPoints(params, width, height);
		OpenGLwarp.addAffineBorderPoints(currentPoints, averagePoints, width, height, true);
		warp.setPoints(averagePoints, currentPoints);
		warp.setImage(FloatImage.reconvertImage(recon[0], recon[1], recon[2]));
		FloatImage[] grab = warp.getResult();
		if (debug) {
			BufferedImage img3 = FloatImage.reconvertImage(grab[0], grab[1], grab[2]);
			try {
				ImageIO.write(img3, "jpeg", new File("funcReconWarp"+count+".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Colour term: squared Y, Cb and Cr differences against the original image.
		for (int i=0 ; i<3 ; i++) {
			grab[i].subtract(original[i]);
			error += colourError * grab[i].dotProduct(grab[i]);
		}
		if(debug) {
			FloatImage[] shift = new FloatImage[3];
			for (int k=0 ; k<3 ; k++) {
				shift[k] = grab[k].shift(128.0F, 1.0F);
			}
			BufferedImage img4 = FloatImage.reconvertImage(shift[0], shift[1], shift[2]);
			try {
				ImageIO.write(img4, "jpeg", new File("funcError"+count+".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("Error = "+error);
			// Only debug runs advance count.
			count++;
		}
		return error;
	}


	/**
	 * Activated on each iteration
	 * @param params The current best set of parameters on this iteration.
	 */
	public void onIteration(double[] params) {
		// Forces debug on for one func call so its images are written, then restores the previous
		// setting.
		boolean reset = false;
		if (!debug) {
			debug = true;
			reset = true;
		}
		func(params);
		if (reset) debug = false;
		// Draws on a copy, so bimg is left unchanged.
		BufferedImage img = new BufferedImage(bimg.getWidth(), bimg.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.drawImage(bimg, 0, 0, null);
		drawGridOnImage(img, params);
		try {
			ImageIO.write(img, "jpeg", new File("gridUpdate"+count+".jpg"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the MDL2D model from a set of faces (images) and their models (params).
	 * Loops through the model, train a model on each tiem.  Eack closer to a global
	 * maximum perhaps?
	 * @param w, h The image size
	 * @param images The images, in the same order as in params
	 * @param params The model parameters for each image.
	 */
	static void buildModel(int w, int h, ArrayList<BufferedImage> images, ArrayList<double[]> params) {
		// The shape term is weighted by pixel count times 256 squared, and the colour term by the
		// number of params. For 100x100 with a 4x4 grid, that gives 655360000 and 32.
		double shapeError = (double)w*h * 256.0*256.0;
		double colourError = params.get(0).length;
		// The body runs exactly once.
		for (int i=0 ; i<1 ; i++) { //could be any number of repeats
			for (int j=0 ; j<images.size() ; j++) {
				//one image out of the data set is set valiation
				//build a MDL2D model from all the other in params.
				BufferedImage bimg = images.remove(j);
				double[] currentParams = params.remove(j);
				//create the model here
				MDL2D mdl = new MDL2D(w, h, bimg, currentParams, images, params, shapeError, colourError);
				//now that mdl is built, and has been supplied with a set of params,
				//loop through Powell until params has parameters which give the min ERROR
				double[][] xi = new double[currentParams.length][currentParams.length];
				// Unit vectors as the initial Powell search directions.
				for (int k=0 ; k<currentParams.length ; k++) xi[k][k] = 1; //initialise diagonal
				int[] iter = new int[1];
				double[] fret = new double[1];
				try {
					mdl.powell(currentParams, xi, currentParams.length, 0.0001, iter, fret, 10);
				} catch (PowellException e) {
					System.out.println(e);
				}
				//and reset params
				params.add(j, currentParams);
				images.add(j, bimg);
				mdl.dispose();
			}
		}
	}

	void dispose() {
		warp.dispose();
	}
	
	public static void readImagesAndTemplates(String listFile, ArrayList<BufferedImage> images,
			ArrayList<Template> templates) throws FileNotFoundException, IOException {
		// listFile is resolved against the working directory. Image and template paths are
		// resolved against the list file's directory.
		File f = new File(System.getProperty("user.dir")+System.getProperty("file.separator")+listFile);
		FileInputStream fis = new FileInputStream(f);
		Scanner s = new Scanner(fis);
		try {
		// A token is either a quoted string, which may contain spaces, or a run of non-space
		// characters.
		String regex = "\"([^\"]*)\"|(\\S+)";
		while (s.hasNextLine()) {
			String line = s.nextLine();
			Matcher m = Pattern.compile(regex).matcher(line);
			String tok;
			if (m.find()) {
				if (m.group(1) != null) {
					tok = m.group(1);
				} else {
					tok = m.group(2);
				}
				String imgFile = f.getParent()+File.separatorChar+tok;
				// Lines with fewer than two tokens are skipped. Tokens after the second are
				// ignored.
				if (m.find()) {
					if (m.group(1) != null) {
						tok = m.group(1);
					} else {
						tok = m.group(2);
					}
					String temFile = f.getParent()+File.separatorChar+tok;
					System.out.println("Reading "+imgFile+", "+temFile);
					BufferedImage img = ImageIO.read(new File(imgFile));
					Template tem = new Template();
					tem.read(temFile);
					images.add(img);
					templates.add(tem);
				}
			}
		}		
		} finally {
			s.close();
		}
	}
	
	/**
	 * Creates starting model parameters from the 3 key points - the model is supposed to be
	 * a global model of a face.
	 * @param left, right and mouth locations on the target image in pixels
	 * @param w, h the width and height of the target image. 
	 * @return starting params for optimisation using powell.
	 */
	static double[] initialise3points(Point2D.Float left, Point2D.Float right, Point2D.Float mouth, int w, int h) {
		// Pixel positions are divided by the image size, giving face coords.
		double[] params = new double[6];
		int k = 0;
		params[k++] = left.x/w;
		params[k++] = left.y/h;
		params[k++] = right.x/w;
		params[k++] = right.y/h;
		params[k++] = mouth.x/w;
		params[k++] = mouth.y/h;
		return params;
	}
	
	/**
	 * Aligns a grid of points over the face using the left and right pupils.
	 * @param left, right Left and right pupil locations on the face or average face image in pixels.
	 * @param targetLeft, targetRight The target location for warping onto.
	 * @param width, height the sizes of the image in pixels to be warped.
	 * @param xcount, ycount The size of the grid to be used
	 * @return An array of params for use with Powell.
	 */
	static double[] initialiseGrid(Point2D.Float left, Point2D.Float right, Point2D.Float targetLeft,
			Point2D.Float targetRight, int width, int height, int xcount, int ycount) {
		// Fills xcount*ycount nodes row by row. xcount and ycount must exceed 2, or the step
		// divides by zero. Unlike the 3-point version, results are not divided by width or height.
		double[] params = new double[xcount*ycount*2];
		int k = 0;
		float[][] mat = Template.calculateNormalisationMatrix(left, right, targetLeft, targetRight);
		double length = targetLeft.distance(targetRight);
		
		double a = mat[0][0] * targetLeft.x + mat[1][0] * targetLeft.y + mat[2][0];
		double b = mat[0][1] * targetLeft.x + mat[1][1] * targetLeft.y + mat[2][1];
		System.out.println("("+left.x +", "+left.y+") to ("+a +", "+b+")");
		for (int j=0 ; j<ycount ; j++) {
			for (int i=0 ; i<xcount ; i++) {
				//Elastic, face-like grid - a reboxing of the face.
				double x = targetLeft.x + (i-0.5) * length/(xcount-2);
				double y = targetLeft.y + (j-0.5) * length/(ycount-2);
				//reverse grid to model coords
				double X = (mat[0][0] * x + mat[1][0] * y + mat[2][0]);
				double Y = (mat[0][1] * x + mat[1][1] * y + mat[2][1]);
				//parameters of model are in model coords
				params[k++] = X;
				params[k++] = Y;
			}
		}
		return params;
	}

	/**
	 * Aligns a grid of points so that it forms an elastic grid, over 3 key points.
	 * This requires an Affine mapping - 6 dof which can be found exactly using
	 * matrix inversion.
	 *   U = [Ux, Uy] (face pos)    Ut = [Utx, Uty] (target pos)
	 * F*U + T = Ut  with 3 points from u1,u2 and u3 to ut1, ut2 and ut3
	 * @param left, right, mouth Key point locations on the face or average face in pixels
	 * @param targetLeft, targetRight, targetMouth The target location 
	 * @param width, height the sizes of the image in pixels to be warped
	 * @param xcount, ycount The size of the grid to be used
	 * @return An array of params for use with Powell.
	 */
	static double[] initialiseGrid(Point2D.Float left, Point2D.Float right, Point2D.Float mouth,
			Point2D.Float targetLeft, Point2D.Float targetRight, Point2D.Float targetMouth, int width, int height, int xcount, int ycount) {
		//affine matrix found in Template.
		Point2D.Float[] source = {left, right, mouth};
		Point2D.Float[] target = {targetLeft, targetRight, targetMouth};
		
		double[] params = new double[xcount*ycount*2];
		int k = 0;
		float[][] mat = Template.getAffineMatrix(source, target);
		// The grid is laid out around the target points and each node is passed through mat.
		double length = targetLeft.distance(targetRight)*1.5;
		
		double a = mat[0][0] * targetLeft.x + mat[1][0] * targetLeft.y + mat[2][0];
		double b = mat[0][1] * targetLeft.x + mat[1][1] * targetLeft.y + mat[2][1];
		System.out.println("("+left.x +", "+left.y+") to ("+a +", "+b+")");
		for (int j=0 ; j<ycount ; j++) {
			for (int i=0 ; i<xcount ; i++) {
				//Elastic, face-like grid - a reboxing of the face.
				double x = targetLeft.x + (i-0.7) * length/(xcount-2);
				double y = targetLeft.y + (j-1.6) * length/(ycount-2);
				//reverse grid to model coords
				double X = (mat[0][0] * x + mat[1][0] * y + mat[2][0]);
				double Y = (mat[0][1] * x + mat[1][1] * y + mat[2][1]);
				//parameters of model are in model coords
				params[k++] = X/(float)width;  //so as to convert params to normal face coords.
				params[k++] = Y/(float)height;
			}
		}
		return params;		
	}
	
	/**
	 * Draws on the image it is given, in place.
	 */
	static void drawGridOnImage(BufferedImage bimg, double[] params) {
		Graphics g = bimg.getGraphics();
		// Draws one polyline in params order. This includes the jump from the end of each grid row
		// to the start of the next.
		for (int i=0 ; i<params.length/2-1 ; i++) {
			int x = (int)(params[i*2]*bimg.getWidth());
			int y = (int)(params[2*i+1]*bimg.getHeight());
			int X = (int)(params[(i+1)*2]*bimg.getWidth());
			int Y = (int)(params[2*(i+1)+1]*bimg.getHeight());
			g.drawLine(x, y, X, Y);
		}
	}
	
	public static void main(String[] args) throws FileNotFoundException, IOException {
		//Read in a list of images.
		ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
		ArrayList<Template> templates = new ArrayList<Template>();
		readImagesAndTemplates(args[0], images, templates);
		//init a list of parameters using the pupils from the templates
		ArrayList<double[]> params = new ArrayList<double[]>();
		BufferedImage img = images.get(0);
		Point2D.Float targetLeft = new Point2D.Float(0.3f, 0.7f);
		Point2D.Float targetRight = new Point2D.Float(0.7f, 0.7f);
		Point2D.Float targetMouth = new Point2D.Float(0.5f, 0.3f);

		for (int i=0 ; i<images.size() ; i++){
			Template t = templates.get(i);
			BufferedImage bimg = images.get(i);
			//grid
			double[] startParams = initialiseGrid(t.getPoint(0), t.getPoint(1), t.getPoint(96),
					targetLeft, targetRight, targetMouth, img.getWidth(), img.getHeight(),
					4, 4);
			params.add(startParams);
		}
		//builds the model (optimises to find the best positioning of params for each image
		buildModel(images.get(0).getWidth(), images.get(0).getHeight(), images, params);
		//and display the grid thing on the image here then save the new image, with grid built in.
		for (int i=0 ; i<images.size() ; i++){
			BufferedImage bimg = images.get(i);
			double[] endParams = params.get(i);
			params.add(endParams);
			drawGridOnImage(bimg, endParams);
			ImageIO.write(bimg, "jpeg", new File("result"+i+".jpg"));
		}
	}
}
