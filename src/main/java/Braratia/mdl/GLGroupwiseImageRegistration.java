package Braratia.mdl;

import Braratia.DelaunayTriangle;
import Braratia.FloatImage;
import Braratia.LinearWarp;
import Braratia.Powell;
import Braratia.PowellException;
import Braratia.Transformer;
import Braratia.aam.CAAMSolver;
import Braratia.aam.OpenGLwarp;
import Braratia.aam.TaylorSolver;
import Braratia.haar.HaarReader;
import Braratia.oesf.OESF;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Groupwise image registration algorithm that is implemented using OpenGL.
 */
public class GLGroupwiseImageRegistration extends Powell{
	
	/**
	 * Array list of the original images
	 */
	ArrayList <BufferedImage> images=new ArrayList<BufferedImage>();
	
	/**
	 * List of vectors of points representing the partial warps
	 */
	ArrayList <Vector<Point2D.Float>> partialWarps=new ArrayList<Vector<Point2D.Float>>();
	
	int pcount;
	int width;
	int height;
	int current;

	FloatImage [] average=new FloatImage[3];
	FloatImage [] subject=new FloatImage[3];
	FloatImage [] subwarped=new FloatImage[3];
	int count=0;
	
	int pwidth, pheight;

	int lev;
	
	// Object to represent the low resultion registrations, or null
	// for the current object if this is the lowest resolution.
	GLGroupwiseImageRegistration lowres;
	
	/** Upsample partial warps to this algorithm's resultion from low
	 * resolution.
	 */
	void upsampleWarps(){
		// Interior points are copied from the half-size level at the same grid index and doubled.
		// This relies on the low-res object having the same pwidth by pheight grid, and on
		// getLowRes halving each side. Border points are put back on the exact regular grid so the
		// image edges stay fixed.
		float pwstep=((float)(width-1))/(pwidth-1);
		float phstep=((float)(height-1))/(pheight-1);
		for (int i=0; i<partialWarps.size(); i++){
			Vector<Point2D.Float> low=lowres.partialWarps.get(i);
			Vector<Point2D.Float> high=partialWarps.get(i);
			for (int y=0; y<pheight; y++){
				for (int x=0; x<pwidth; x++){
					// Points are stored row-major, so grid cell (x,y) is at index x+y*pwidth.
					Point2D.Float p=(Point2D.Float)high.get(x+y*pwidth);
					if ((x==0||y==0||x==pwidth-1||y==pheight-1)){
						// Border point
						p.x=x*pwstep;
						p.y=y*phstep;						
					}else{
						// Interior point
						Point2D.Float q=(Point2D.Float)low.get(x+y*pwidth);
						p.x=q.x*2;
						p.y=q.y*2;						
					}
				}
			}
		}
	}
	
	static OpenGLwarp glwarp;
	Vector<Point2D.Float> ptVec=new Vector<Point2D.Float>();
	Vector<Point2D.Float> iPtVec=new Vector<Point2D.Float>();
	
	float delta=4;				// Size of the random perturbation applied to initial points
	
	ArrayList<double []> affineParams=new ArrayList<double[]>();
	
	double jacobianError;
	
	/**
	 * Initialise the GLGroupwiseImageRegistration object
	 * @param ims	ArrayList of BufferedImage objects
	 * @param pointWidth 	Number of points in the global warp width
	 * @param pointHeight	Number of points in the global warp height
	 */
	public GLGroupwiseImageRegistration(ArrayList<BufferedImage> ims, int pointWidth, int pointHeight){		
		// Width and height come from the first image only, so every image must have the same size.
		// The shared warp, vectorise and the averages all assume one size.
		images=ims;
		pcount=pointWidth*pointHeight;
		width=ims.get(0).getWidth();
		height=ims.get(0).getHeight();
		pwidth=pointWidth;
		pheight=pointHeight;
		for (int i=0; i<ims.size(); i++){
			Vector<Point2D.Float> s=getInitialPoints();
			OpenGLwarp.addBorderPoints(s, width, height);
			partialWarps.add(s);
			// Identity affine, stored as two rows (a,b,c),(d,e,f), one per image.
			double[] affine={1,0,0,0,1,0};
			affineParams.add(affine);
		}
		for (int k=0; k<3; k++){
			subject[k]=new FloatImage(width, height);
		}
	}
		
	
	private boolean zNormalize=false;

	/** Returns initial points for this transformation.
	 * 
	 * @return regular grid of pwidth by pheight points covering the image
	 */
	Vector<Point2D.Float> getInitialPoints(){		
		Vector<Point2D.Float> points=new Vector<Point2D.Float>();
		int i=0;
		// Needs at least 2 points each way, so that x=pwidth-1 lands on width-1. Example: width
		// 256 and 5 points give a step of 63.75 and x positions 0, 63.75, 127.5, 191.25, 255.
		float pwstep=((float)(width-1))/(pwidth-1);
		float phstep=((float)(height-1))/(pheight-1);
		for (int y=0; y<pheight; y++){
			for (int x=0; x<pwidth; x++){
				points.add(new Point2D.Float(x*pwstep, y*phstep));		// Initial points
				i++;
			}
		}
		return points;
	}
	
	
	/**
	 * Returns a GLGroupwiseImageRegisration object that is analogous to this
	 * one for low resolution images, as specified by the images constructor.
	 * 
	 * @return	GLGroupwise_Image_Registration object for registering low res
	 * version of the images
	 */
	GLGroupwiseImageRegistration getLowRes(){
		ArrayList<BufferedImage> smallImages=new ArrayList<BufferedImage>();
		Iterator<BufferedImage> it=images.iterator();
		while (it.hasNext()){
			BufferedImage img=(BufferedImage)it.next();
			FloatImage [] fimg=new FloatImage[3];
			FloatImage [] small=new FloatImage[3];
			for (int k=0; k<3; k++){
				fimg[k]=new FloatImage();
				small[k]=new FloatImage();
			}
			FloatImage.convertImage(img, fimg[0], fimg[1], fimg[2]);
			float [] filter=new float[5];
			filter[0]=0.0625f;
			filter[1]=0.25f;
			// 3*0.25/2 = 0.375, so the taps are 1/16, 1/4, 3/8, 1/4, 1/16. They sum to 1, so
			// reducing by 2 keeps the overall brightness.
			filter[2]=3*filter[1]/2;
			filter[3]=filter[1];
			filter[4]=filter[0];	// Gaussian halfband filter
			for (int k=0; k<3; k++){
				small[k].reduce(fimg[k], filter, 2);
			}
			BufferedImage smallImg=(BufferedImage)FloatImage.reconvertImage(small[0], small[1], small[2]);
			smallImages.add(smallImg);
		}
		return new GLGroupwiseImageRegistration(smallImages, pwidth, pheight);
	}
	
	Vector<Point2D.Float>[] initialisePoints(){
		Vector<Point2D.Float> initialPoints=new Vector<Point2D.Float>();
		Vector<Point2D.Float> copyPoints=new Vector<Point2D.Float>();
		float pwstep=((float)(width-1))/(pwidth-1);
		float phstep=((float)(height-1))/(pheight-1);
		for (int y=0; y<pheight; y++){
			for (int x=0; x<pwidth; x++){
				// Each coordinate is jittered uniformly within ±delta/2, which is ±2 pixels for
				// delta 4. The copy starts equal to the jittered point but is a separate object,
				// so moving one list leaves the other as the reference.
				Point2D.Float p=new Point2D.Float((float)(x*pwstep+delta*(Math.random()-0.5)), (float) (y*phstep+delta*(Math.random()-0.5)));		// Initial points
				initialPoints.add(p);
				copyPoints.add(new Point2D.Float(p.x, p.y));
			}
		}
		Vector[] res={initialPoints, copyPoints};
		return res;
	}
	/** Calculate 'Jacobian' matracies by numerical differentiation
	 *  
	 * @param mean average image
	 * @param shift Value to shift points by to perform
	 * 				numerical differentiation
	 * @return list of derivative images, one for each x and y shift of each point
	 */
	public ArrayList<FloatImage[]> calculateDerivatives(FloatImage []mean, float shift){
		ArrayList<FloatImage[]> derivatives=new ArrayList<FloatImage[]>();
		FloatImage [] Ix=new FloatImage[3];
		FloatImage [] Iy=new FloatImage[3];
		float [] div_filt={0.125f, 0.25f, 0, -0.25f, -0.125f};	// 4th order
		for (int i=0; i<3; i++){
			Ix[i]=new FloatImage(width, height);
			Iy[i]=new FloatImage(width, height);
			mean[i].convolve_x(Ix[i], div_filt, 2, 1);
			mean[i].convolve_y(Iy[i], div_filt, 2, 1);
		}
		FloatImage Wy=new FloatImage(width, height);
		FloatImage Wx=new FloatImage(width, height);
		glwarp.setDrawWarp(true);
		// Each point is moved by +shift in x, then in y, and is restored after each move. ptVec is
		// therefore unchanged on return. The list holds 2*pcount entries in the order x then y for
		// each point, which is the row order the solvers receive.
		for (int i=0; i<pcount; i++){
			Point2D.Float p=(Point2D.Float)ptVec.get(i);
			p.x+=shift;
			// Source and destination are passed in the reverse order from setUpWarp. With drawWarp
			// on, bands 0 and 1 of the result are the warp field, not an image.
			glwarp.setPoints(iPtVec, ptVec);
			FloatImage [] diff=new FloatImage[3];
			FloatImage [] warp=glwarp.getResult();
			for (int k=0; k<3; k++) {
				Wx=warp[0].copy();
				Wy=warp[1].copy();
				// Chain rule: the change in the warp is weighted by the mean image's x and y
				// gradient in each band. The 1/shift argument means shift must be nonzero.
				Wx.multiply(Ix[k]);
				Wy.multiply(Iy[k]);
				Wx.add(Wy);
				diff[k]=Wx.shift(0, 1/(shift));					
			}
			derivatives.add(diff);
			p.x-=shift;
			p.y+=shift;
			glwarp.setPoints(iPtVec,ptVec);
			diff=new FloatImage[3];
			warp=glwarp.getResult();
			for (int k=0; k<3; k++) {
				Wx=warp[0].copy();
				Wy=warp[1].copy();
				Wx.multiply(Ix[k]);
				Wy.multiply(Iy[k]);
				Wx.add(Wy);
				diff[k]=Wx.shift(0, 1/(shift));					
			}
			derivatives.add(diff);
			p.y-=shift;				
		}
		return derivatives;
	}
	
	/**
	 * Get a TaylorSolver object from the average and vector of derivatives
	 * @param mean the average image
	 * @param derivatives vector of derivatives
	 * @return	TaylorSolver object
	 */
	TaylorSolver getTaylorSolver(FloatImage [] mean, ArrayList<FloatImage[]> derivatives){
		int length=width*height;		
		// One row per derivative image. Each row is replaced by a freshly built vector, so the
		// preallocated rows are not used.
		double [][] df=new double[derivatives.size()][3*length];
		double [] f=vectorise(mean);
		for (int j=0; j<derivatives.size(); j++){
			df[j]=vectorise(derivatives.get(j));
		}
		TaylorSolver ts=new TaylorSolver(f, df);
		return ts;
	}

	/**
	 * Get a CAAMSolver object from the average and the vector of derivatives
	 * @param start Starting image
	 * @param derivatives Vector of derivatives
	 * @return CAAMSolver object
	 */
	CAAMSolver getCAAMSolver(FloatImage [] start, ArrayList<FloatImage[]> derivatives){
		int length=width*height;		
		double [][] df=new double[derivatives.size()][3*length];
		double [] f=vectorise(start);
		for (int j=0; j<derivatives.size(); j++){
			df[j]=vectorise(derivatives.get(j));
		}
		CAAMSolver ts=new CAAMSolver(f, df);
		return ts;
	}
	
	
	/** Convert a 3-band FloatImage object into a vector
	 * 
	 * @param fimg 3-band FloatImage object
	 * @return Vector representation of input
	 */
	double [] vectorise(FloatImage [] fimg){
		// Band-major layout: band k fills [k*w*h, (k+1)*w*h). For 256x256, band 1 starts at 65536.
		// unvectorise reverses this exactly.
		double []f=new double[width*height*3];
		for (int k=0; k<3; k++){
			for (int i=0; i<width*height; i++){
				f[i+k*width*height]=fimg[k].getData()[i];
			}
		}
		return f;
	}
	
	/** Convert vector representation to image representation
	 * Float_image with 3 bands.
	 * @param vec Vector representation of an image
	 * @return FloatImage
	 */
	FloatImage [] unvectorise(double [] vec){
		FloatImage [] fimg=new FloatImage[3];
		for (int i=0; i<3; i++){
			fimg[i]=new FloatImage(width, height);
			for (int k=0; k<width*height; k++){
				fimg[i].getData()[k]=(float)vec[k+i*width*height];
			}
		}
		return fimg;
	}
	
	/**
	 * Finds the average points within partialWarps, given a certain 'leaveOut' value
	 * @param leaveOut index of the image to be left out, or -1 to use all images
	 * @return Vector containing the average points
	 */
	Vector<Point2D.Float> averagePoints(int leaveOut){
		// Returns average points of all points in partial warps, optional inputs
		// specify an image to leave out of the calculation.
		int len=((Vector<Point2D.Float>)partialWarps.get(0)).size();
		Vector<Point2D.Float> avPoints=new Vector<Point2D.Float>();
		for (int j=0; j<len; j++){
			avPoints.add(new Point2D.Float());
		}
		// Each term is divided by N as it is added, so the sum is already the mean. With one image
		// and a leave-out, N becomes 0. An empty partialWarps list fails at get(0).
		float N=partialWarps.size();
		if (leaveOut>-1) N--;
		for (int i=0; i<partialWarps.size(); i++){
			if (i!=leaveOut){
				Vector<Point2D.Float> ps=partialWarps.get(i);
				for (int j=0; j<len; j++){
					Point2D.Float p=(Point2D.Float)(ps.get(j));
					Point2D.Float q=(Point2D.Float)(avPoints.get(j));
					q.x+=p.x/N;
					q.y+=p.y/N;
				}
			}
		}
		return avPoints;
	}
	
	/**
	 * Calculates the point-average of all images.
	 * If leaveOut parameter is set, leaves out that image.
	 * @param leaveOut image to leave out of calculation
	 * @return FloatImage array containing average image
	 */
	FloatImage [] calculateAverage(int leaveOut){
		Vector<Point2D.Float> avPts=averagePoints(leaveOut);
		return calculateAverage(leaveOut, avPts);
	}

	
	/**
	 * Calculates average image given a set of average points.
	 * @param leaveOut image to be left out of calculation
	 * @param avPts Vector containing a set of average points
	 * @return Float image array containing average image
	 */
	FloatImage [] calculateAverage(int leaveOut, Vector<Point2D.Float> avPts){
		FloatImage [] avFimg=new FloatImage[3];
		for (int i=0; i<3; i++){
			avFimg[i]=new FloatImage(width, height);
		}
		if (glwarp!=null){
			// Warp-field drawing is switched off so that getResult returns warped pixels, which
			// are then averaged.
			glwarp.setDrawWarp(false);
			glwarp.setDrawTriangulation(false);
		}
		// j counts only the images actually included, so addToAverage receives 0,1,2,… with no gap
		// at the left-out index.
		int j=0;
		for (int i=0; i<images.size(); i++){
			if (i!=leaveOut){
				Vector<Point2D.Float> lw=(Vector<Point2D.Float>)(partialWarps.get(i));
				FloatImage [] fimg=new FloatImage[3];
				for (int k=0; k<3; k++){
					fimg[k]=new FloatImage(width, height);
				}
				FloatImage.convertImage(images.get(i), fimg[0], fimg[1], fimg[2]);
				setUpWarp(fimg, lw,avPts);
				FloatImage [] warped=glwarp.getResult();
				for (int k=0; k<3; k++){
					avFimg[k].addToAverage(warped[k], j);
				}
				j++;
			}
		}
		return avFimg;
	}
	
	/**
	 * Inistialise GLWarp object as necessary, sets the source and destination points
	 * @param subject subject images
	 * @param ptVec points array
	 * @param iPtVec initialised points vector
	 */
	public void setUpWarp(FloatImage[] subject, Vector<Point2D.Float> ptVec, Vector<Point2D.Float> iPtVec){
		// glwarp is static, so one warp is shared by every pyramid level. It is created at the
		// size of whichever level first calls this method. That is why the optimise methods call
		// setSize after returning from the coarser level.
		if (glwarp==null){
			glwarp = new OpenGLwarp(width, height, (BufferedImage)FloatImage.reconvertImage(subject[0], subject[1], subject[2]), ptVec, iPtVec);			
		}else{
			DelaunayTriangle [] tess=glwarp.computeTriangulation(ptVec);
			glwarp.setTriangulation(tess);
			glwarp.setPoints(ptVec, iPtVec);						
			glwarp.setImage((BufferedImage)FloatImage.reconvertImage(subject[0], subject[1], subject[2]));
		}			
	}
	
	/**
	 * Optimise the average image, calculated with leave-one-out. Uses Powell's algorithm,
	 * with necessary downsampling
	 * @param level Pyramid level
	 * @throws PowellException
	 */
	void optimise(int level) throws PowellException{
		lev=level+1;
		// Recursion runs down to level 3 before any work is done at this level. Levels 0..3 are at
		// full, 1/2, 1/4 and 1/8 size (256, 128, 64, 32 for 256-pixel faces). Each finer level
		// then starts from the upsampled coarser warps.
		if (level<3) {
			lowres=getLowRes();
			lowres.optimise(level+1);
			upsampleWarps();
			glwarp.setSize(width, height);
		}
		
		double div=80;
		for (int i=0; i<10; i++){
			System.out.println("Iteration " + i);
			// First of all, display the average.
			Vector<Point2D.Float> avPts=averagePoints(-1);
			average=calculateAverage(-1,avPts);
			BufferedImage bimg=(BufferedImage)FloatImage.reconvertImage(average[0], average[1], average[2]);
			try {
				ImageIO.write(bimg, "jpeg", new File("GIR_av_" + level + "_" + i + ".jpg"));
			} catch (IOException e4) {
				e4.printStackTrace();
			}

			int [] order=getRandomOrder(images.size());
			for (int j=0; j<images.size(); j++){
				System.out.println("Face " + j);
				current=order[j];
				// This is a leave-one-out average: the face being fitted is excluded. avPts still
				// comes from all faces.
				average=calculateAverage(current, avPts);

				if (zNormalize){
					zNormalise(average,lev);
				}
				// Use avPts as the initial points...
				Vector<Point2D.Float> warp=partialWarps.get(current);	// Must make sure that computations maintain this list
				
				FloatImage.convertImage(images.get(current), subject[0], subject[1], subject[2]);
				
				setUpWarp(subject,warp, avPts);
				
				// ptVec is the same list object as partialWarps.get(current). Every later
				// getWarped call, including the final func(p,true), writes the fitted points
				// straight into the stored warp for this face.
				ptVec=warp;
				iPtVec=avPts;

				double p[];
				
				// The first pass at the coarsest level fits only the affine part. Every other pass
				// also gives 2 offsets per point, measured in grid steps from the average points.
				// convertParams turns these back into pixels.
				if (i==0&&level==3){
					p=new double[6];
				}else{
					float pwstep=((float)(width-1))/(pwidth-1);
					float phstep=((float)(height-1))/(pheight-1);
					p=new double[6+pcount*2];
					for (int k=0; k<pcount; k++){
						Point2D.Float q=(Point2D.Float)ptVec.get(k);
						Point2D.Float r=(Point2D.Float)iPtVec.get(k);
						p[2*k+6]=(double)(q.x-r.x)/pwstep;
						p[2*k+7]=(double)(q.y-r.y)/phstep;
					}				
				}
				// All six affine entries set to zero give the identity, because getWarped adds 1
				// to entries 0 and 4.
				p[4]=0;
				p[0]=0;
				p[5]=0;
				p[3]=0;
				p[2]=0;
				p[1]=0;
				int [] its={0};
				powell(p,0.01,its,100);
				func(p, true);
			}
			div*=Math.pow(2,1/16.0);
			if (div>=width) div=width;
		}
		average=calculateAverage(-1);
		BufferedImage bimg=(BufferedImage)FloatImage.reconvertImage(average[0], average[1], average[2]);
		try {
			ImageIO.write(bimg, "jpeg", new File("GIR_av_final" + level + ".jpg"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (level==0){
			// After level 0 finishes, the shared warp has been destroyed, and the static field
			// still refers to it.
			glwarp.destroy();
			glwarp.dispose();
		}
	}
	
	/**
	 * Concatenates LinearWarp
	 * @param pts points to be mapped through the warp, updated in place
	 * @param lw warp applied to the interior points
	 */
	void concatenate(Vector<Point2D.Float> pts, LinearWarp lw){
		// Should only be interior points that we concatenate..
		int i=0;
		// i advances for every grid point, so it stays in row-major step with pts. Only interior
		// points are mapped, so border points keep their positions.
		for (int y=0; y<pheight; y++){
			for (int x=0; x<pwidth; x++){
				if (!(x==0||y==0||y==pheight-1||x==pwidth-1)){
					Point2D.Float p=(Point2D.Float)pts.get(i);
					float [] u=lw.sample(p.x, p.y);
					p.x=u[0];
					p.y=u[1];
					i++;
				}else{
					i++;
				}				
			}
		}
	}
	
	void optimiseTaylor(int level) {
		if (level < 3) {
			lowres = getLowRes();
			lowres.optimiseTaylor(level + 1);
			upsampleWarps();
			glwarp.setSize(width, height);
		}

		float div = 20;
		for (int i = 0; i < 5; i++) {
			System.out.println("Iteration " + i);
			// First of all, display the average.
			Vector<Point2D.Float> avPts = averagePoints(-1);
			average = calculateAverage(-1, avPts);
			BufferedImage bimg = (BufferedImage) FloatImage.reconvertImage(average[0], average[1], average[2]);
			try {
				ImageIO.write(bimg, "jpeg", new File("GIR_av_" + level + "_" + i + ".jpg"));
			} catch (IOException e4) {
				e4.printStackTrace();
			}

			int[] order = getRandomOrder(images.size());
			for (int j = 0; j < images.size(); j++) {
				System.out.println("Face " + j);
				average = calculateAverage(-1, avPts);
				bimg = (BufferedImage) FloatImage.reconvertImage(average[0], average[1], average[2]);
				try {
					ImageIO.write(bimg, "jpeg", new File("GIR_preav_" + level + "_" + i + "_" + j + ".jpg"));
				} catch (IOException e3) {
					e3.printStackTrace();
				}
				current = order[j];
				// Get average but miss-out the current image!
				average = calculateAverage(current);

				Vector<Point2D.Float>[] ptArr = initialisePoints();
				ptVec = ptArr[0];
				iPtVec = ptArr[1];

				OpenGLwarp.addBorderPoints(ptVec, width, height);
				OpenGLwarp.addBorderPoints(iPtVec, width, height);

				FloatImage.convertImage(images.get(current), subject[0], subject[1], subject[2]);
				double[] p = new double[6 + pcount * 2];
				for (int k = 0; k < pcount; k++) {
					Point2D.Float q = ptVec.get(k);
					p[2 * k + 6] = q.x;
					p[2 * k + 7] = q.y;
				}
				Vector<Point2D.Float> warp = partialWarps.get(current);
				setUpWarp(average,avPts,warp);
					
				FloatImage [] avwarped=glwarp.getResult();
				BufferedImage bimg3=(BufferedImage)FloatImage.reconvertImage(avwarped[0], avwarped[1], avwarped[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_avwarp" + level + "_" + i + "_" + j+".jpg"));
				} catch (IOException e5) {
					e5.printStackTrace();
				}
				
				setUpWarp(avwarped, ptVec, iPtVec);
				
				ArrayList<FloatImage[]> derivatives = calculateDerivatives(avwarped, div);
				
				CAAMSolver ts = getCAAMSolver(avwarped, derivatives);

				glwarp.setDrawWarp(false);
				
				setUpWarp(subject,iPtVec,ptVec);
				double [] subvec=vectorise(subject);
				double [] vec=vectorise(avwarped);
				double oldNcc=CAAMSolver.ncc(vec, subvec);
				for (int k=0; k<10; k++) {
					FloatImage []warpedAv=getWarped(p,true);	
					double []g=vectorise(warpedAv);
					double [] update = ts.getUpdate(g);
					
					for (int l=0; l<3; l++){
						warpedAv[l].subtract(avwarped[l]);
						warpedAv[l]=warpedAv[l].shift(128f, 1);
					}
					bimg3=(BufferedImage) FloatImage.reconvertImage(warpedAv[0], warpedAv[1], warpedAv[2]);
					try {
						ImageIO.write(bimg3, "jpeg", new File("GIR_error" + level + "_" + i + "_" +j+ "_" + k +".jpg"));
					}catch (IOException e2) { e2.printStackTrace();}					
					
					LinearWarp lw = getWarp(p,true);
					double [] q=new double[p.length];
					for (int l=0; l<pcount; l++){
						Point2D.Float P=(Point2D.Float) iPtVec.get(l);
						float [] u=lw.sample((float)(P.x+update[2*l]), ((float)(P.y+update[2*l+1])));
						q[2*l+6]=u[0];
						q[2*l+7]=u[1];
					}										
					
					warpedAv=getWarped(q,true);
					
					subvec=vectorise(warpedAv);
					double ncc=CAAMSolver.ncc(vec, subvec);
					int its=0, maxCount=10;
					// Halves the step back toward p while the score is worse. After 10 halvings
					// only 1/1024 of the step remains. If the score is still worse, the remaining
					// steps for this face are skipped and p keeps its last accepted value.
					while (ncc<oldNcc&&its<maxCount){
						// Take half
						for (int l=0; l<q.length; l++){
							q[l]=(p[l]+q[l])*0.5;
						}
						warpedAv=getWarped(q,true);
						subvec=vectorise(warpedAv);
						ncc=CAAMSolver.ncc(vec, subvec);
						its++;
					}
					if (its==maxCount){
						System.out.println("Update failed, moving on");
						break;
					}
					System.out.println("nnc = " + ncc + ", oldNcc = " + oldNcc);
					p=q;
					oldNcc=ncc;
				}

				LinearWarp lw=getWarp(p,true);
				FloatImage[] testWarp=getWarped(p,true);
				for (int l=0; l<3; l++){
					avwarped[l].addToAverage(testWarp[l],images.size()-1);
				}
				bimg3=(BufferedImage)FloatImage.reconvertImage(testWarp[0], testWarp[1], testWarp[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_testwarp" + level + "_" + i + "_" +j+".jpg"));
				} catch (IOException e22) {
					e22.printStackTrace();
				}
				bimg3=(BufferedImage)FloatImage.reconvertImage(avwarped[0], avwarped[1], avwarped[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_postav" + level + "_" + i + "_" +j + ".jpg"));
				} catch (IOException e8) {
					e8.printStackTrace();
				}

				// Don't display the warped average, simply concatenate the results...
				Vector<Point2D.Float> pts = partialWarps.get(current);
				concatenate(pts, lw);
				output(subject, pts, "GIR_params" + level + "_" + i + "_" + j + ".jpg");	
				
				// Now check what we have got...
				setUpWarp(subject, pts, avPts);
				testWarp=glwarp.getResult();
				for (int l=0; l<3; l++){
					average[l].addToAverage(testWarp[l],images.size()-1);
				}
				bimg3=(BufferedImage)FloatImage.reconvertImage(testWarp[0], testWarp[1], testWarp[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_ttestwarp" + level + "_" + i + "_" +j+".jpg"));
				} catch (IOException e22) {
					e22.printStackTrace();
				}
				
				bimg3=(BufferedImage)FloatImage.reconvertImage(avwarped[0], avwarped[1], avwarped[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_ppostav" + level + "_" + i + "_" +j + ".jpg"));
				} catch (IOException e8) {
					e8.printStackTrace();
				}				
			}
			// Shrinks the finite-difference shift: 20, then about 18.18, then about 16.53, and so
			// on.
			div /= 1.1;
		}
		average = calculateAverage(-1);
		BufferedImage bimg = (BufferedImage) FloatImage.reconvertImage(average[0], average[1], average[2]);
		try {
			ImageIO.write(bimg, "jpeg", new File("GIR_av_final" + level + ".jpg"));
		} catch (IOException e7) {
			e7.printStackTrace();
		}
		if (level == 0) {
			glwarp.destroy();
			glwarp.dispose();
		}
	}
	
	public void output(FloatImage[] fimg, Vector<Point2D.Float> pts, String fname){
		// Output images with points overlain on them...
		BufferedImage bimg=(BufferedImage)FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2]);
		// Each point is marked with a 2×2 oval centred on it.
		Graphics gr=bimg.getGraphics();
		gr.setColor(Color.green);
		for (int l=0; l<pts.size(); l++){
			Point2D.Float p=pts.get(l);
			gr.drawOval((int)(p.x-1), (int)(p.y-1), 2, 2);
		}				
		try {
			ImageIO.write(bimg, "jpeg", new File(fname));
		} catch (IOException e7) {
			e7.printStackTrace();
		}			
	}
	
	static int [] getRandomOrder(int size){
		int [] order=new int[size];
		for (int i=0; i<size; i++){
			order[i]=i;
		}
		// Only swaps are applied, so the result is always a permutation of 0..size-1.
		for (int i=0; i<size; i++){
			int v=(int)(size*Math.random());
			int tmp=order[i];
			order[i]=order[v];
			order[v]=tmp;
		}
		return order;
	}
	
	@Override
	public double func(double[] params) {
		return func(params, true);
	}
	
	FloatImage [] getWarped(double [] params){
		return getWarped(params, false);
	}

	FloatImage [] getWarped(double [] params, boolean overlap){
		glwarp.setDrawWarp(false);
		glwarp.setDrawTriangulation(false);
		
		if (params.length==6){
			for (int k=0; k<pcount; k++){
				Point2D.Float p=(Point2D.Float)ptVec.get(k);
				Point2D.Float q=iPtVec.get(k);
				// The diagonal is stored as an offset from 1, so an all-zero affine leaves the
				// points where they are.
				p.x=(float)((params[0]+1)*q.x+params[1]*q.y+params[2]);
				p.y=(float)(params[3]*q.x+(params[4]+1)*q.y+params[5]);				
			}
		}else{
			Point2D.Float q=new Point2D.Float();
			for (int k=0; k<pcount; k++){
				Point2D.Float p=(Point2D.Float)ptVec.get(k);
				// Point positions are absolute pixels here, as produced by convertParams, and the
				// affine is then applied on top of them.
				q.x=(float)params[2*k+6];
				q.y=(float)params[2*k+7];
				p.x=(float)((params[0]+1)*q.x+params[1]*q.y+params[2]);
				p.y=(float)(params[3]*q.x+(params[4]+1)*q.y+params[5]);
			}
		}
		glwarp.setPoints(ptVec, iPtVec);

		// Recorded as a side effect. func reads this field after calling getWarped.
		jacobianError=glwarp.jacobianError();
		
		FloatImage [] diff=glwarp.getResult();
		
		return diff;
	}

	LinearWarp getWarp(double [] params){
		return getWarp(params, false);
	}
	
	LinearWarp getWarp(double [] params, boolean overlap){
		LinearWarp lw=new LinearWarp(width, height, width, height, true);
		if (params.length==6){
			for (int k=0; k<pcount; k++){
				Point2D.Float p=(Point2D.Float)ptVec.get(k);
				Point2D.Float q=iPtVec.get(k);
				p.x=(float)((params[0]+1)*q.x+params[1]*q.y+params[2]);
				p.y=(float)(params[3]*q.x+(params[4]+1)*q.y+params[5]);				
			}
		}else{
			Point2D.Float q=new Point2D.Float();
			for (int k=0; k<pcount; k++){
				Point2D.Float p=(Point2D.Float)ptVec.get(k);
				q.x=(float)params[2*k+6];
				q.y=(float)params[2*k+7];
				p.x=(float)((params[0]+1)*q.x+params[1]*q.y+params[2]);
				p.y=(float)(params[3]*q.x+(params[4]+1)*q.y+params[5]);
			}
		}
		// Reverse point order with warp drawing turned on. Bands 0 and 1 become the field that is
		// loaded into the LinearWarp. Warp drawing is left on afterwards.
		glwarp.setPoints(iPtVec, ptVec);
		glwarp.setDrawWarp(true);
		FloatImage [] warpFimg=glwarp.getResult();		
		lw.reconvert(warpFimg[0], warpFimg[1]);		
		return lw;
	}

	FloatImage [] getWarped(double [] params, FloatImage [] fimg){
		LinearWarp lw=getWarp(params);
		FloatImage extra[]=new FloatImage[3];
		for (int k=0; k<3; k++){
			extra[k]=lw.warpFloatImage(fimg[k]);
		}
		return extra;
	}
	
	/* Convert from internal parameters to Collage parameter space
	 */
	double [] convertParams(double [] params){
		
		double [] newParams=new double[params.length];

		// One unit of Powell step is 0.1 in the matrix entries and 10 pixels of translation.
		newParams[0]=0.1*params[0];
		newParams[1]=0.1*params[1];
		newParams[2]=10*params[2];
		newParams[4]=0.1*params[4];
		newParams[3]=0.1*params[3];
		newParams[5]=10*params[5];

		float pwstep=((float)(width-1))/(pwidth-1);
		float phstep=((float)(height-1))/(pheight-1);
		int k=0;
		for (int i=6; i<params.length; i+=2){
			Point2D.Float q=iPtVec.get(k);
			// Grid-step offsets are converted back to pixels around the average points, which
			// reverses the setup in optimise. Example: a step of 63.75 and an offset of 0.1 give a
			// point 6.375 pixels from q.
			newParams[i]=params[i]*pwstep+q.x;
			newParams[i+1]=params[i+1]*phstep+q.y;
			k++;
		}
		return newParams;
	}
	
	/**
	 * GLGII_NW Error function. Converts form internal parameters to "Collage"
	 * parameters.
	 * 
	 * @param	params Array of doubles. These are the "internal" parameters,
	 * 			in "Powell space"
	 * @param 	display Boolean. Set to true to display the average of n-1 warped
	 * 			images.
	 * @return	The normalised squared difference (FloatImage.ncc) between the
	 * 			average and the N-1 warped images, plus a Jacobian penalty
	 */
	public double func(double [] params, boolean display) {
		double [] newParams=convertParams(params);
		FloatImage[] diff = getWarped(newParams);
		
		if (zNormalize) zNormalise(diff,lev);
		
		if (display){
			BufferedImage bimg = (BufferedImage) FloatImage.reconvertImage(diff[0], diff[1], diff[2]);
			try {
				ImageIO.write(bimg, "jpeg", new File("GIR_GLwarped" + current + "_" + count + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		double error = 0;
		for (int k = 0; k < 3; k++) {
			error=error+(double)diff[k].ncc(average[k]);
		}
		
		// The NCC of the three bands is summed and scaled. The Jacobian penalty is divided by the
		// pixel count, which is 65536 for 256×256.
		error=(error)/1.96608E7;
		error+=jacobianError/(width*height);
		
		if (display){
			System.out.println("\nError = " + error);
			// count only advances when displaying, and it is used only in output file names.
			count++;
		}	
		return error;				
	}

	/**
	 * Normalises the images so that locally (using gaussian with 2^(-nlev-1)/2)
	 * they have zero mean and unit standard deviation. 	
	 * @param img Image
	 * @param nlev Number of levels					
	 */
	// Perform normalisation to get zero mean and unit variance		
	public void zNormalise(FloatImage [] img, int nlev) {
		float [] filter = {0.0625f,0.25f,0.375f,0.25f,0.0625f};
		float [] deriv={-1,0,1};
		FloatImage smooth=img[0].copy();		
		FloatImage sd=new FloatImage(img[0].getWidth(), img[0].getHeight());
		sd.addToVarianceSquared(img[0],0);
		// smooth is approximation to the mean		
		for (int i=1; i<=nlev; i++){
			smooth.convolve(filter,2,i);
			sd.convolve(filter,2,i);
		}
		float [] sdData=sd.getData();
		float [] smoothData=smooth.getData();
		for (int i=0; i<sdData.length; i++){
			// Standard deviation is computed as sqrt(E[x²] − mean²) from the two smoothed buffers.
			sdData[i]=(float)(Math.sqrt(sdData[i]-smoothData[i]*smoothData[i]));
		}
		img[0].subtract(smooth);
		img[0].divide(sd,0.01f);
		// Bands 1 and 2 are overwritten with the x and y derivatives of the normalised band 0.
		// After this call the array no longer holds colour bands.
		img[0].convolve_x(img[1],deriv,1,1);
		img[0].convolve_y(img[2],deriv,1,1);
		
		for (int i=1; i<=nlev; i++){
			img[1].convolve(filter,2,i);
			img[2].convolve(filter,2,i);
		}
	}

	/**
	 * Perform any action on iteration, call the function
	 * with displays turned on.
	 * @params  params Array of doubles.
	 */
	@Override
	public void onIteration(double[] params) {
		func(params, true);			
	}
	
	/**
	 * You can call this thing from the command line, specifying
	 * a file listing the images and a Haar cascade file as parameters. 
	 * @param args 
	 * @throws FileNotFoundException 
	 * @throws PowellException 
	 * @throws IOException 
	 */
	public static void main(String [] args) throws FileNotFoundException, PowellException, IOException{
		ArrayList<BufferedImage> images=new ArrayList<BufferedImage>();

		Scanner sc=new Scanner(new File(args[0]));
		
		HaarReader haar = new HaarReader(args[1],false);
		
		FloatImage[] average = new FloatImage[3];
		FloatImage[] current = new FloatImage[3];

		for (int i=0; i<3; i++) {
			average[i] = new FloatImage();
			current[i] = new FloatImage();
		}

		int k = 0;
		while(sc.hasNext()){
			String iname=sc.next();
			// Only the first and last characters are stripped. The Scanner splits on whitespace,
			// so a quoted name cannot contain spaces.
			if (iname.startsWith("\"")){
				iname=iname.substring(1,iname.length()-1);
			}
			try {
				BufferedImage img = ImageIO.read(new File(iname));
				if (img == null)
					throw new IOException("Cannot decode image " + iname);
				Rectangle rect = OESF.detectFace(img,haar);
				// Faces are cropped by Haar detection and scaled to 256×256, which gives every
				// image the common size the constructor requires.
				img = img.getSubimage(rect.x,rect.y,rect.width,rect.height);
				img =  (BufferedImage) Transformer.ImageToBufferedImage(img.getScaledInstance(256,256,Image.SCALE_DEFAULT),null);

				images.add(img);
				FloatImage.convertImage(img, current[0], current[1], current[2]);
				for (int i=0; i<3; i++) {
					average[i].addToAverage(current[i], k);
				}
				k++;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Skips one token after each image name, so the list must alternate a name with
			// another token. This token is consumed even when the read fails.
			sc.next();
		}
		sc.close();

		BufferedImage av = (BufferedImage)FloatImage.reconvertImage(average[0], average[1], average[2]);
		
		ImageIO.write(av, "jpeg", new File("average_no_warp.jpg"));
		
		// Uses a 5×5 control grid, so pcount is 25.
		GLGroupwiseImageRegistration gir=new GLGroupwiseImageRegistration(images, 5, 5);
		gir.optimise(0);
	}
}
