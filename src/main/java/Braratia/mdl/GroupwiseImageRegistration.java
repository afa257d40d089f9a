/*
 * Registers a set of colour images groupwise, all taken to be the first one's size. Each image
 * keeps a partial warp into a common frame, and the warps are refined image by image so that each
 * warped image matches an average of the warped images. After every pass, normaliseWarps removes
 * the mean deformation from the warps. The drivers optimise, optimiseTaylor and optimisePowell
 * each first recurse on half-size copies down to level 3 and upsample the resulting warps before
 * refining at their own level. A driver sets the fields current, subject, average, pts and
 * initialPts before each fit, and func, getWarp and calculateDerivatives read them. Averages,
 * warped images and warp fields are written as JPEG and .fimg files in the working directory.
 */
package Braratia.mdl;

import Braratia.BigMat;
import Braratia.FloatImage;
import Braratia.MultiscaleWarp;
import Braratia.Powell;
import Braratia.PowellException;
import Braratia.aam.CAAMSolver;
import Braratia.aam.TaylorSolver;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A warping algorithm for bringing multiple images into correspondence 
 * with each other. 
 */
public class GroupwiseImageRegistration extends Powell {
    
    /* The images to warp. */
    ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();

    /* The partial warps. */
    ArrayList<MultiscaleWarp> partialWarps = new ArrayList<MultiscaleWarp>();

    /* The dimensions of the images. */
    int width, height;

    /* The image currently being warped. */
    int current;
    
    /* The current average of the partially warped images. */
    FloatImage[] average = new FloatImage[3];

    /* The subject being warped. */
    FloatImage[] subject = new FloatImage[3];

    /* The subject being warped warped with the multiscale warp. */
    FloatImage[] subwarped = new FloatImage[3];

    /* Warp points for the multiscale warp. */
    Point2D.Float[] pts;

    /* The initial grid points. */
    Point2D.Float[] initialPts;

    /* The new warp being calculated. */
    MultiscaleWarp newWarp;

    int count = 0;
    
    /* The optional lower resolution version. */
    GroupwiseImageRegistration lowres;

    /* The scale factor for the current level. */
    double scaleFactor;

    /**
     * Opened in append mode, written and closed anew for each error record in optimiseTaylor, so
     * no file stays open between iterations.
     */
    static FileWriter fw;
    
    /**
     * Image size comes from the first image alone, so the list must be non-empty and every image
     * is treated as width by height. Each partial warp is fitted from the jittered grid to an
     * identical copy of it, so it starts with its control points undisplaced. Only the subject
     * channels are allocated here; average and subwarped are filled in later.
     */
    public GroupwiseImageRegistration(ArrayList<BufferedImage> images, int pcount) { 
        this.images = images;
        width = images.get(0).getWidth();
        height = images.get(0).getHeight();
        Point2D.Float[][] pnts = initialisePoints(pcount);

        for (int i=0; i<images.size(); i++) {
            MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
            lw.interpolate(pnts[0].length, pnts[0], pnts[1], true);
            partialWarps.add(lw);
        }

        for (int k=0; k<3; k++)
            subject[k] = new FloatImage(width, height);
    }

    /**
     * Return a lower resolution version of this object.
     */  
    GroupwiseImageRegistration getLowRes(int pcount) {
        // Each image is split into three float channels, each channel is reduced with the 1-2-1
        // filter, and the channels are rebuilt as an image. upsampleWarps later treats pixel (x,
        // y) of this copy as pixel (2x, 2y) of the level above. The new object gets fresh warps of
        // its own.
        ArrayList<BufferedImage> smallImages = new ArrayList<BufferedImage>();

        for (BufferedImage img: images) {
            FloatImage[] fimg = new FloatImage[3], small = new FloatImage[3];
            for (int k=0; k<3; k++) {
                fimg[k] = new FloatImage();
                small[k] = new FloatImage();
            }
            FloatImage.convertImage(img, fimg[0], fimg[1], fimg[2]);
            // The weights sum to one and give the middle sample twice the weight of each
            // neighbour.
            float[] filter = {0.25f, 0.5f, 0.25f};
            for (int k=0; k<3; k++)
                small[k].reduce(fimg[k], filter, 1);
            BufferedImage smallImg = FloatImage.reconvertImage(small[0], small[1], small[2]);            
            smallImages.add(smallImg);
        }

        return new GroupwiseImageRegistration(smallImages, pcount);
    }

    /**
     * Upsample the lower resolution parameters to initialise the parameters
     * adequately at the next higher level.
     */
    void upsampleWarps() {
        // Requires lowres to have been optimised. One source point per low-resolution pixel sits
        // at twice its coordinates, e.g. low pixel (3, 5) becomes (6, 10). Its destination is the
        // low warp's value at that pixel, doubled to match the finer grid.
        Point2D.Float[] source = new Point2D.Float[lowres.width*lowres.height];
        Point2D.Float[] dest = new Point2D.Float[lowres.width*lowres.height];

        int j=0;
        for (int y=0; y<lowres.height; y++)
            for (int x=0; x<lowres.width; x++) {
                source[j] = new Point2D.Float(2*x, 2*y);
                dest[j] = new Point2D.Float();
                j++;
            }

        // The source points are shared by every image; only the destinations are refilled before
        // each high-resolution warp is refitted.
        for (int i=0; i<partialWarps.size(); i++) {
            MultiscaleWarp low = lowres.partialWarps.get(i);
            MultiscaleWarp high = partialWarps.get(i);
            j=0;
            for (int y=0; y<lowres.height; y++)
                for (int x=0; x<lowres.width; x++) {
                    float[] u = low.get(x, y);
                    dest[j].x = 2.0f*u[0];
                    dest[j].y = 2.0f*u[1];
                    j++;
                }

            high.interpolate(source.length, source, dest, false);
            
            // Compares one random low-resolution pixel with its high-resolution counterpart and
            // prints both as a spot check of the refit; u is doubled so that it is on v's scale.
            int x = (int)(Math.random()*low.width);
            int y = (int)(Math.random()*low.height);
            int X=x*2, Y=y*2;
            float[] u = low.get(x, y);
            float[] v = high.get(X, Y);
            u[0] *= 2.0f; u[1] *= 2.0f;
            System.out.println("u = " + u[0] + ", " + u[1]);
            System.out.println("v = " + v[0] + ", " + v[1]);
        }

    }

    /* Create a randomly jittered grid of correspondence points, together
     * with a copy of it.
     */
    Point2D.Float[][] initialisePoints(int pcount) {
        // Builds a pcount by pcount grid with integer spacing width/(pcount+1) and
        // height/(pcount+1), each point jittered by up to half a step either way. For example,
        // width 220 and pcount 10 give a step of 20, so column 0 lies within 10 of x = 20. Point
        // (i, j) is stored at index i + pcount*j. The second array holds separate Point2D objects
        // with equal coordinates, so moving pts leaves initialPts as the fixed reference.
        Point2D.Float[] initialPoints = new Point2D.Float[pcount*pcount];
        Point2D.Float[] copyPoints = new Point2D.Float[pcount*pcount];
        int wstep = width/(pcount+1), hstep = height/(pcount+1);
        for (int i=0; i<pcount; i++)
            for (int j=0; j<pcount; j++) {
                initialPoints[i + pcount*j] = new Point2D.Float((i+1)*wstep + (float)(Math.random()-0.5)*wstep, (j+1)*hstep + (float)(Math.random()-0.5)*hstep);
                copyPoints[i + pcount*j] = new Point2D.Float(initialPoints[i + pcount*j].x, initialPoints[i + pcount*j].y);
            }
        Point2D.Float[][] res = {initialPoints, copyPoints};
        return res;
    }

    /**
     * Requires pts and initialPts to be set. Each control point is displaced by shift, first in x
     * and then in y. The local warp fitted to the displaced grid is turned into x and y fields,
     * combined with the channel gradients and scaled by 1/shift, giving one derivative image set
     * per parameter. Entries come in the parameter order 2k (x) then 2k+1 (y) used by the p
     * vectors.
     */
    ArrayList<FloatImage[]> calculateDerivatives(FloatImage[] fimg, float shift) {
        ArrayList<FloatImage[]> derivatives = new ArrayList<FloatImage[]>();

        MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
        FloatImage[] Ix = new FloatImage[3], Iy = new FloatImage[3];

        // The taps are antisymmetric, and the outer taps weigh half as much as the inner ones.
        float[] div_filt = {0.125f, 0.25f, 0f, -0.25f, -0.125f};
        for (int i=0; i<3; i++) {
            Ix[i] = new FloatImage(width, height);
            Iy[i] = new FloatImage(width, height);
            fimg[i].convolve_x(Ix[i], div_filt, 2, 1);
            fimg[i].convolve_y(Iy[i], div_filt, 2, 1);
        }

        FloatImage Wy = new FloatImage(width, height), Wx = new FloatImage(width, height);
 
        for (int i=0; i<pts.length; i++) {
            pts[i].x += shift;
            lw.interpolate(initialPts.length, initialPts, pts, true);
            FloatImage[] diff = new FloatImage[3];
            for (int k=0; k<3; k++) {
                // The fields are regenerated for each channel because multiply and add write into
                // Wx and Wy.
                lw.convert(Wx, Wy);
                Wx.multiply(Ix[k]);
                Wy.multiply(Iy[k]);
                Wx.add(Wy);
                diff[k] = Wx.shift(0, 1.0f/shift);
            }
            derivatives.add(diff);

            diff = new FloatImage[3];
            // Undoing the x shift before applying the y shift keeps each derivative a change in
            // one coordinate of one point.
            pts[i].x -= shift;

            pts[i].y += shift;
            lw.interpolate(initialPts.length, initialPts, pts, true);

            for (int k=0; k<3; k++) {
                lw.convert(Wx, Wy);
                Wx.multiply(Ix[k]);
                Wy.multiply(Iy[k]);
                Wx.add(Wy);
                diff[k] = Wx.shift(0, 1.0f/shift);
            }

            derivatives.add(diff);

            pts[i].y -= shift;
        }

        return derivatives;
    }

    /**
     * Packs subwarped as the reference vector and each derivative image set as one row of df, all
     * in vectorise's channel-major layout; the preallocated rows are replaced by the vectorised
     * arrays.
     */
    TaylorSolver getTaylorSolver(ArrayList<FloatImage[]> derivatives) {
        int length = width*height;
        double[][] df = new double[derivatives.size()][length*3];
        double[] f = vectorise(subwarped);
        for (int j=0; j<derivatives.size(); j++)
            df[j] = vectorise(derivatives.get(j));

        TaylorSolver ts = new TaylorSolver(f, df);
        return ts;
    }

    /**
     * Same packing as getTaylorSolver, but with the caller's start images as the reference.
     * optimiseTaylor passes the leave-one-out average, which is also where its derivatives were
     * computed.
     */
    CAAMSolver getCAAMSolver(FloatImage[] start,
                             ArrayList<FloatImage[]> derivatives) {
        int length = width*height;
        double[][] df = new double[derivatives.size()][length*3];
        double[] f = vectorise(start);
        for (int j=0; j<derivatives.size(); j++)
            df[j] = vectorise(derivatives.get(j));

        CAAMSolver ts = new CAAMSolver(f, df);
        return ts;
    }

    /**
     * Lays the three channels end to end: sample i of channel k goes to i + k*width*height. With a
     * 4 by 3 image, for example, pixel 5 of channel 1 lands at 17. Each channel must hold at least
     * width*height samples.
     */
    double[] vectorise(FloatImage[] fimg) {
        double[] f = new double[width*height*3];
        for (int k=0; k<3; k++)
            for (int i=0; i<width*height; i++)
                f[i + k*width*height] = fimg[k].getData()[i];
        return f;
    }

    /**
     * Reverses vectorise's layout, narrowing values to float; the vector needs at least
     * 3*width*height entries.
     */
    FloatImage[] unvectorise(double[] vec) {
        FloatImage[] fimg = new FloatImage[3];
        for (int i=0; i<3; i++) { 
            fimg[i] = new FloatImage(width, height);
            for (int k=0; k<width*height; k++)
                fimg[i].getData()[k] = (float)vec[k + i*width*height];
        }
        return fimg;
    }

    /**
     * Warps every image except index leaveOut through its partial warp and adds it to the average;
     * pass -1 to include all images. j counts only the images included so far, so skipping one
     * does not upset the weighting. Each warped image is also written to GIR_awarped<i>.jpg,
     * overwriting the files from earlier calls.
     */
    FloatImage[] calculateAverage(int leaveOut) {
        FloatImage[] avFimg = new FloatImage[3];
        
        for (int i=0; i<3; i++)
            avFimg[i] = new FloatImage(width, height);

        int j=0;
        for (int i=0; i<images.size(); i++) {
            if (i == leaveOut) continue;

            MultiscaleWarp lw = partialWarps.get(i);
            FloatImage[] fimg = new FloatImage[3];
            for (int k=0; k<3; k++)
                fimg[k] = new FloatImage(width, height);
            FloatImage.convertImage(images.get(i), fimg[0], fimg[1], fimg[2]);

            for (int k=0; k<3; k++) {
                fimg[k] = lw.warpFloatImage(fimg[k]);
                avFimg[k].addToAverage(fimg[k], j);
            }

            BufferedImage bimg = FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2]);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_awarped" + i + ".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
             
            j++;
        }
        
        return avFimg;
    }

    /**
     * Coarse-to-fine driver using SPSA. Each of 30 passes recomputes the all-image average. Then,
     * for each image, it warps the image with its current partial warp into subject, fits a local
     * warp on a fresh jittered grid against that average, and appends it to the partial warp. The
     * warps are normalised after each pass.
     */
    void optimise(int level, int pcount) 
    {
        // Optimise the lower resolution parameters first.        
        if (level < 3) {
            lowres = getLowRes(pcount);
            lowres.optimise(level + 1, pcount);
            upsampleWarps();
        }

        // Level 0 gives 4000 and level 3 gives 1000.
        scaleFactor = 1000*(4-level);

        newWarp = new MultiscaleWarp(width, height, width, height);
        double div = 5.0;

        for (int i=0; i<30; i++) {
            System.out.println("Iteration " + i);

            average = calculateAverage(-1);

            BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av_" + level + "_" + i + ".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
 
            /* Choose one face at a time. */
            {
                int[] order = GroupwiseImageRegistration.getRandomOrder(images.size());
                for (int j=0; j<images.size(); j++) {
                    System.out.println("Face " + j);
                    current = j;
                    Point2D.Float[][] ptArr = initialisePoints(pcount);
                    pts = ptArr[0];
                    initialPts = ptArr[1];

                    MultiscaleWarp warp = partialWarps.get(current);
                    BufferedImage warped = warp.warpImage(images.get(current));
                    FloatImage.convertImage(warped, subject[0], subject[1], subject[2]);

                    // Parameters are interleaved as x0, y0, x1, y1, ... in grid index order, the
                    // layout that getWarp reads back.
                    double [] p = new double[pts.length*2];
                    for (int k = 0; k<pts.length; k++) {
                        p[2*k] = pts[k].x;
                        p[2*k+1] = pts[k].y;
                    }

                    // spsa is inherited from the superclass. The overridden func it optimises
                    // reads subject, average, pts and initialPts from the fields just set, and p
                    // holds the result afterwards.
                    spsa(p, 
                         width*0.001, width*0.001,
                         1.0, 0.602, 0.101,
                         1.0e-10, 100);

                    MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
                    for (int k=0; k<pts.length; k++) {
                        pts[k].x = (float)p[2*k];
                        pts[k].y = (float)p[2*k+1];
                    }
                    // Fitting from the reference grid to the optimised positions turns the
                    // parameters into the local warp that concatenate then applies to the partial
                    // warp.
                    lw.interpolate(pts.length, initialPts, pts, true);
                    warp.concatenate(lw);
                }
            }

            normaliseWarps();
        }

        average = calculateAverage(-1);

        BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_av_final" + level + ".jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        writeWarps(level);
    }

    /**
     * Coarse-to-fine driver with a solver-based update. Before recursing, it saves the average of
     * the images under their starting warps. Each of 10 passes logs the objective, then visits the
     * images in random order. The current warp is replaced by its projection onto the other warps.
     * A local warp is then estimated against the leave-one-out average by repeated solver steps
     * with backtracking on normalised cross-correlation, and composed into the partial warp.
     */
    void optimiseTaylor(int level, int pcount) 
    {
        average = calculateAverage(-1);

        BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_nowarp_av_" + level + ".jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Optimise the lower resolution parameters first.        
        if (level < 3) {
            lowres = getLowRes(pcount);
            lowres.optimiseTaylor(level + 1, pcount);
            upsampleWarps();
        }

        newWarp = new MultiscaleWarp(width, height, width, height);
        float div = 20.0f;

        // Computed from the warps as they stand before the iterations start, and kept current below.
        BigMat wdp = warpDotProducts();

        for (int i=0; i<10; i++) {
            System.out.println("Iteration " + i);

            {
                double error = calculateObjectiveFunction();
                try {
                    // Each record is a line of the form level, i, error appended to GIR_error.txt;
                    // a failed write ends the process with status -1.
                    fw = new FileWriter("GIR_error.txt", true);
                    fw.write(level + ", " + i + ", " + error + "\n");
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.exit(-1);
                }
            }

            average = calculateAverage(-1);

            bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av_" + level + "_" + i + ".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
 
            /* Choose one face at a time. */
            /* Order chosen randomly here. */
            {
                int[] order = getRandomOrder(images.size());
                for (int j=0; j<images.size(); j++) {
                    System.out.println("Face " + j);
                    current = order[j];

		    // The average leaves out the image being fitted, so that image does not contribute to
		    // its own target.
		    average = calculateAverage(current);
                    // Uses dot products kept current with changes made to other warps earlier in
                    // this pass.
                    projectWarp(wdp, current);

                    Point2D.Float[][] ptArr = initialisePoints(pcount);
                    pts = ptArr[0];
                    initialPts = ptArr[1];

                    // Here subject holds the raw image, and subwarped below applies the
                    // just-projected partial warp to it.
                    FloatImage.convertImage(images.get(current), subject[0], subject[1], subject[2]);

                    double [] p = new double[pts.length*2];
                    for (int k = 0; k<pts.length; k++) {
                        p[2*k] = pts[k].x;
                        p[2*k+1] = pts[k].y;
                    }

                    {
                        MultiscaleWarp lw = partialWarps.get(current);
                        for (int k=0; k<3; k++)
                            subwarped[k] = lw.warpFloatImage(subject[k]);
                    }

	            // Derivatives are taken at the average with the current div as perturbation, and
	            // they stay fixed for all ten inner steps.
	            ArrayList<FloatImage[]> derivatives = 
		      calculateDerivatives(average, div);

                    // Optimisation iteration.
                    {
			CAAMSolver ts = getCAAMSolver(average, derivatives);

                        double[] subvec = vectorise(subwarped);
			double[] vec = vectorise(average);

                        // Higher NCC is better; the backtracking below rejects any step whose NCC
                        // falls below this value.
                        double oldNcc = CAAMSolver.ncc(vec, subvec);

                        for (int k=0; k<10; k++) {
                            // Each step warps subwarped through the local warp given by p and asks
                            // the solver for an update from that vector. The updated grid points
                            // are then mapped through the same local warp to give q, which
                            // composes the update with the current warp instead of adding it to p.
                            MultiscaleWarp warp = getWarp(p);
                            FloatImage[] warpedAv = new FloatImage[3];
                            for (int l=0; l<3; l++)
                                warpedAv[l]= warp.warpFloatImage(subwarped[l]);
                            double[] g = vectorise(warpedAv);
			    double[] update = ts.getUpdate(g);

                            for (int l=0; l<3; l++) {
                                warpedAv[l].subtract(average[l]);
                                warpedAv[l] = warpedAv[l].shift(128f, 1.0f);
                            }

                            Point2D.Float[] newPts = new Point2D.Float[pts.length];
                            double[] q = new double[pts.length*2];

			    for (int l=0; l<pts.length; l++) {
                                newPts[l] = new Point2D.Float((float)(pts[l].x +
                                     update[2*l]), 
                                   (float)(pts[l].y + update[2*l+1]));
                                float[] u = warp.sample(newPts[l].x, newPts[l].y);
                                newPts[l].x = u[0];
                                newPts[l].y = u[1];
                                q[2*l] = u[0];
                                q[2*l+1] = u[1];
                            }

                            // Now 'subwarped' should change to reflect this.
                            warp = getWarp(q);
                            warpedAv = new FloatImage[3];
                            for (int l=0; l<3; l++)
                                warpedAv[l]= warp.warpFloatImage(subwarped[l]);

                            subvec = vectorise(warpedAv);
                            double ncc = CAAMSolver.ncc(vec, subvec);

                            int its = 0, maxCount = 10;
                            // Each round moves q halfway back to p, e.g. a coordinate with p = 10
                            // and q = 14 goes to 12, then 11, then 10.5. After ten rounds the step
                            // is 1/1024 of its first size.
                            while ((ncc < oldNcc) && (its < maxCount)) {
                                // Move q halfway back towards p.
                                for (int l=0; l<pts.length*2; l++) {
                                    q[l] = (p[l] + q[l])*0.5;
                                }
                                warp = getWarp(q);
                                warpedAv = new FloatImage[3];
                                for (int l=0; l<3; l++)
                                    warpedAv[l]= warp.warpFloatImage(subwarped[l]);
                                subvec = vectorise(warpedAv);
                                ncc = CAAMSolver.ncc(vec, subvec);
                                its++;
                            }

                            // Ten halvings end the inner loop for this image even if the tenth one
                            // restored the NCC; p then keeps its last accepted value.
                            if (its == maxCount) {
                                System.out.println("Update failed, moving on");
                                break;
                            }

                            System.out.println("nnc = " + ncc + ", oldNcc = " + oldNcc);
                            // q is a new array on every step, so p can take it over without
                            // sharing storage with a later q.
                            p = q;
                            oldNcc = ncc;
		        }
                    }

                    // Now re-warp and reinitialise 'subwarped'
		    MultiscaleWarp lw = getWarp(p);
                    MultiscaleWarp warp = partialWarps.get(current);
                    warp.concatenate(warp, lw);
                    updateDotPoducts(current, wdp);
                    for (int k=0; k<3; k++)
                        subwarped[k] = warp.warpFloatImage(subject[k]);

                    bimg = FloatImage.reconvertImage(subwarped[0], subwarped[1], subwarped[2]);
                    try {
                        ImageIO.write(bimg, "jpeg", new File("GIR_rewarp" + level + "_" + i + "_" + j + ".jpg"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    FloatImage Wx = new FloatImage(width, height), 
                          Wy = new FloatImage(width, height);
                    // The updated warp's x and y fields are saved under the level, the pass and
                    // the visit position j.
                    warp.convert(Wx, Wy);
                    Wx.write("GIR_warp_x" + level + "_" + i+ "_" + j + ".fimg");
                    Wy.write("GIR_warp_y" + level + "_" + i+ "_" + j + ".fimg");
                }
            }

	    // Shrinks the derivative perturbation by a factor of 1.1 per pass, so the values used run
	    // from 20 down to about 8.48.
	    div /= 1.1;

		// Normalising changes every warp, so the whole dot-product matrix is rebuilt rather than
		// patched.
		normaliseWarps();
		wdp = warpDotProducts();
        }

        average = calculateAverage(-1);

        bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_av_final" + level + ".jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each image, applies its partial warp and writes the result as GIR_rewarp<level>_<i>.jpg,
     * along with the warp's x and y fields as .fimg files. It reuses the subject and subwarped
     * fields, so a call in the middle of a per-image fit would overwrite that fit's inputs.
     */
    void writeWarps(int level) {
        FloatImage Wx = new FloatImage(width, height), 
            Wy = new FloatImage(width, height);
        for (int i=0; i<images.size(); i++) {
            MultiscaleWarp warp = partialWarps.get(i);
            FloatImage.convertImage(images.get(i), subject[0], subject[1], subject[2]);
            for (int k=0; k<3; k++)
                subwarped[k] = warp.warpFloatImage(subject[k]);

            BufferedImage bimg = FloatImage.reconvertImage(subwarped[0], subwarped[1], subwarped[2]);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_rewarp" + level + "_" + i + ".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }

            warp.convert(Wx, Wy);
            Wx.write("GIR_warp_x" + level + "_" + i + ".fimg");
            Wy.write("GIR_warp_y" + level + "_" + i + ".fimg");
        }
    }

    /**
     * The objective function of the optimisation.
     */    
    double calculateObjectiveFunction() {
        // Sums, over all images and all three channels, the squared difference between each warped
        // image and the average of the others. Each image needs one calculateAverage call, so N
        // images cost N averages of N-1 warps each. The fields average and subject are left
        // holding the last image's values.
        double error = 0;
        for (int i=0; i<images.size(); i++) {
            average = calculateAverage(i);
            MultiscaleWarp warp = partialWarps.get(i);
            FloatImage.convertImage(images.get(i), subject[0], subject[1], subject[2]);
            FloatImage[] diff = new FloatImage[3];
            for (int k=0; k<3; k++) {
                diff[k] = warp.warpFloatImage(subject[k]);
                diff[k].subtract(average[k]);
                error += (double)diff[k].dotProduct(diff[k]);
            }
        }
        return error;
    }
    
    /**
     * Calculate the average of the partial warps.
     */
    MultiscaleWarp averageWarps() {
        // Averages the values of all partial warps pixel by pixel, dividing each by N as it is
        // added; three warps giving 3, 6 and 9 at a pixel give 6. It then fits a new warp from the
        // pixel grid to those means. With no warps the loop never runs and every destination stays
        // at 0.
        MultiscaleWarp avWarp = new MultiscaleWarp(width, height, width, height);
        Point2D.Float[] source = new Point2D.Float[width*height];
        Point2D.Float[] dest = new Point2D.Float[width*height];
        int i=0;
        for (int y=0; y<height; y++)
            for (int x=0; x<width; x++) {
                source[i] = new Point2D.Float(x,y);
                dest[i] = new Point2D.Float(0.0f, 0.0f);
                i++;
            }

        float N = (float)partialWarps.size();
        for (MultiscaleWarp w: partialWarps) {
            i=0;
            for (int y=0; y<height; y++)
                for (int x=0; x<width; x++) {
                    float[] u = w.get(x, y);
                    dest[i].x += u[0]/N;
                    dest[i].y += u[1]/N;
                    i++;
                }            
        }

        avWarp.interpolate(source.length, source, dest, false);
 
        return avWarp;
    }

    void normaliseWarps() {
        // The average warp is computed once, before any warp changes, so every warp is normalised
        // against the same mean. Each warp is then refitted to carry the point where the average
        // warp sends (x, y) to the point where this warp sent (x, y).
        MultiscaleWarp avWarp = averageWarps();

        Point2D.Float[] source = new Point2D.Float[width*height];
        Point2D.Float[] dest = new Point2D.Float[width*height];
        int i=0;
        for (int y=0; y<height; y++)
            for (int x=0; x<width; x++) {
                source[i] = new Point2D.Float(0.0f, 0.0f);
                dest[i] = new Point2D.Float(0.0f, 0.0f);
                i++;
            }
        
        // source and dest are overwritten for each warp, so every entry is set before each
        // interpolate call.
        for (MultiscaleWarp w: partialWarps) {
            i=0;
            for (int y=0; y<height; y++)
                for (int x=0; x<width; x++) {
                    float[] u = w.get(x,y);
                    float[] v = avWarp.get(x,y);
                    dest[i].x = u[0];
                    dest[i].y = u[1];
                    source[i].x = v[0];
                    source[i].y = v[1];
                    i++;
                }

            w.interpolate(source.length, source, dest, false);
        }
    }

    /**
     * Solves the Gram system of the other warps against their dot products with the current one,
     * by SVD with a cutoff of 0.0001, giving least-squares coefficients. The current warp's shifts
     * are then rebuilt as that combination of the other warps' shifts. dotProducts must match the
     * warps' present shifts, and afterwards the current row and column are stale until
     * updateDotPoducts runs.
     */
    void projectWarp(BigMat dotProducts, int current) { 
        // Remove ith row and column.
        BigMat subMat = dotProducts.subMat(current, current);
        double[] vec = new double[partialWarps.size()-1];
        int j=0;
        MultiscaleWarp w = partialWarps.get(current);
        for (int i=0; i<partialWarps.size(); i++) {
            if (i==current) continue;

            vec[j] = dotProducts.get(current, i);
            j++;
        }

        BigMat V = new BigMat(subMat.getWidth(), subMat.getHeight());
        double[] diag = new double[vec.length];
        subMat.svdcmp(V, diag);
        double[] res = new double[vec.length];
        subMat.svbksb(diag, V, vec, res, 0.0001);
        
        j=0;
        // New Java float arrays start at zero, so the loop below builds the combination from
        // nothing. The coefficients were already taken from the matrix, so discarding the old
        // shifts loses nothing the loop needs.
        w.xshift = new float[w.width * w.height];
        w.yshift = new float[w.width * w.height];
        for (int i=0; i<partialWarps.size(); i++) {
            if (i == current) continue;

            MultiscaleWarp w2 = partialWarps.get(i);
            for (int k=0; k<w.width*w.height; k++) {
                w.xshift[k] = (float)(w.xshift[k] + res[j]*w2.xshift[k]);
                w.yshift[k] = (float)(w.yshift[k] + res[j]*w2.yshift[k]);
            }
            j++;
        }
    }

    /**
     * Recomputes one row and its mirrored column, diagonal included, after warp current has
     * changed.
     */
    void updateDotPoducts(int current, BigMat bm) {
        MultiscaleWarp w = partialWarps.get(current);
        for (int i=0; i<partialWarps.size(); i++) {
            MultiscaleWarp w2 = partialWarps.get(i);
            double dp = warpDotProduct(w, w2);
            bm.put(current, i, dp);
            bm.put(i, current, dp);
        }
    }

    /**
     * Fills only entries with j >= i and mirrors them, so N warps need N(N+1)/2 products, e.g. 10
     * for 4 warps.
     */
    BigMat warpDotProducts() {
        BigMat bm = new BigMat(partialWarps.size(), partialWarps.size());
        for (int i=0; i<partialWarps.size(); i++) {
            MultiscaleWarp w1 = partialWarps.get(i);
            for (int j=i; j<partialWarps.size(); j++) {
                MultiscaleWarp w2 = partialWarps.get(j);
                bm.put(i, j, warpDotProduct(w1, w2));
                bm.put(j, i, bm.get(i, j));
            }
        }
        
        return bm;
    }

    /**
     * Sums the xshift and yshift products over every pixel. Each product is formed in float and
     * widened to double when added. Both warps need at least w1.width*w1.height entries.
     */
    double warpDotProduct(MultiscaleWarp w1, MultiscaleWarp w2) {
        double dp = 0;
        for (int i=0; i<w1.width * w1.height; i++) {
            dp += w1.xshift[i]*w2.xshift[i];
            dp += w1.yshift[i]*w2.yshift[i];
        }
        return dp;
    }

    /**
     * Same coarse-to-fine structure as optimiseTaylor, without projection or logging. Each image,
     * in random order, gets a local warp found by Powell's method on func, starting from the grid
     * with one unit direction per coordinate, and this warp is composed into its partial warp.
     * Here subject holds the raw image, so func compares the raw image under the local warp with
     * the leave-one-out average.
     */
    void optimisePowell(int level, int pcount) 
    {
        // Optimise the lower resolution parameters first.        
        if (level < 3) {
            lowres = getLowRes(pcount);
            lowres.optimisePowell(level + 1, pcount);
            upsampleWarps();
        }

        newWarp = new MultiscaleWarp(width, height, width, height);
        double div = 20.0;

        for (int i=0; i<10; i++) {
            System.out.println("Iteration " + i);

            average = calculateAverage(-1);

            BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av_" + level + "_" + i + ".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
 
            /* Choose one face at a time. */
            /* Order chosen randomly here. */
            {
                int[] order = GroupwiseImageRegistration.getRandomOrder(images.size());
                for (int j=0; j<images.size(); j++) {
                    System.out.println("Face " + j);
                    current = order[j];

		    average = calculateAverage(current);

                    Point2D.Float[][] ptArr = initialisePoints(pcount);
                    pts = ptArr[0];
                    initialPts = ptArr[1];

                    FloatImage.convertImage(images.get(current), subject[0], subject[1], subject[2]);

                    double [] p = new double[pts.length*2];
                    // xi starts as the identity; iter and fret are one-element arrays used as
                    // output slots.
                    double [][] xi = new double[pts.length*2][pts.length*2];
                    for (int k = 0; k<pts.length; k++) {
                        p[2*k] = pts[k].x;
                        p[2*k+1] = pts[k].y;
                        xi[2*k][2*k] = 1.0;
                        xi[2*k+1][2*k+1] = 1.0;
                    }
                    int[] iter = {0};
                    double[] fret = {0.0};

                    try {
                    // A PowellException is only printed, and the fit goes on with whatever p
                    // holds.
                    powell(p, xi, pts.length*2, 0.0001, iter, fret, 100);
                    } catch (PowellException e) {
                        e.printStackTrace();
                    }

                    MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
                    for (int k=0; k<pts.length; k++) {
                        pts[k].x = (float)p[2*k];
                        pts[k].y = (float)p[2*k+1];
                    }
                    lw.interpolate(pts.length, initialPts, pts, true);

                    MultiscaleWarp warp = partialWarps.get(current);
                    warp.concatenate(warp, lw);

                }
            }
		if (div >= width)
                    div = width;

            normaliseWarps();
        }

        average = calculateAverage(-1);

        BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_av_final" + level + ".jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        writeWarps(level);
    }

    /**
     * Swaps each position with one drawn at random from the whole array, so the result is always a
     * permutation of 0 to size-1. For size 3, for example, the first swap may exchange entries 0
     * and 2. A size of 0 gives an empty array.
     */
    static int[] getRandomOrder(int size) {
        int[] order = new int[size];
        for (int i=0; i<size; i++) order[i] = i;
        for (int i=0; i<size; i++) {
            int v = (int)(size * Math.random());
            int tmp = order[i];
            order[i] = order[v];
            order[v] = tmp;
        }
        return order;
    }

    /**
     * Objective called by the superclass optimisers; this form prints nothing itself.
     */
    @Override
    public double func(double [] params)
    {
	return func(params, false);
    }

    /**
     * Applies the local warp given by params to the subject channels.
     */
    FloatImage[] getWarped(double [] params) {
        MultiscaleWarp lw = getWarp(params);
        FloatImage[] diff = new FloatImage[3];
        for (int k=0; k<3; k++)
            diff[k] = lw.warpFloatImage(subject[k]);
       return diff;
    }

    /**
     * Requires pts and initialPts from the current grid. params is read as interleaved x, y pairs,
     * which are fitted as destinations of the reference grid. overlap(0.1f) is called on the new
     * warp and its return value printed, so every objective evaluation prints one line.
     */
    MultiscaleWarp getWarp(double [] params) {
        MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
        
        Point2D.Float[] ps = new Point2D.Float[pts.length];
        for (int k = 0; k<pts.length; k++) {
            ps[k] = new Point2D.Float((float)params[2*k], (float)params[2*k+1]);
        }

        lw.interpolate(pts.length, initialPts, ps, true);
        float s = lw.overlap(0.1f);
        System.out.println("scaled by " + s);

        return lw;
    }

    FloatImage[] getWarped(double [] params, FloatImage[] fimg) {
        MultiscaleWarp lw = getWarp(params);
        FloatImage[] diff = new FloatImage[3];
        for (int k=0; k<3; k++)
            diff[k] = lw.warpFloatImage(fimg[k]);
       return diff;
    }

    /**
     * Mean squared difference between the warped subject and the average over all width*height*3
     * samples, divided by 256*256. If every sample differs by 16, for example, the error is
     * 256/65536, about 0.0039. average must already hold the target.
     */
    public double func(double [] params, boolean display)
    {
	FloatImage[] diff = getWarped(params);

        double error=0;
        for (int k=0; k<3; k++) {
	    diff[k].subtract(this.average[k]);
            error += diff[k].dotProduct(diff[k]);
        }
        error /= (width*height*3.0*256.0*256.0);

	if (display)
	  System.out.println("\nError = " + error);

        return error;
    }

    @Override
    public void onIteration(double [] params)
    {
        // Prints the current error at each optimiser iteration callback.
        func(params, true);
    }

    /**
     * Reads the list file named by the first argument and uses only the first token of each line:
     * a double-quoted name, which may contain spaces, or else the first run of non-space
     * characters. A line such as "my face.jpg" 3 yields my face.jpg. Lines without a token are
     * skipped, and files that ImageIO cannot decode are reported and left out.
     */
    public static void main(String[] args) throws FileNotFoundException {

	// Read image names
        ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
        Scanner sc = new Scanner(new File(args[0]));
        String regex = "\"([^\"]*)\"|(\\S+)";
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            Matcher m = Pattern.compile(regex).matcher(line);
            if (!m.find()) continue;

            String iname;
            if (m.group(1) != null)
                iname = m.group(1);
            else
                iname = m.group(2);
            try {
                BufferedImage img = ImageIO.read(new File(iname));
                if (img == null)
                    System.err.println("Cannot decode image " + iname);
                else
                    images.add(img);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sc.close();

        // Runs the SPSA driver from level 0 with a 10 by 10 grid at every level.
        GroupwiseImageRegistration gir = new GroupwiseImageRegistration(images, 10);
        gir.optimise(0, 10);
    }
}
