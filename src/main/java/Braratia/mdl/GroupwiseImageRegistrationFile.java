/*
 * Registers a list of same-sized images to their common average, with one warp file per image kept
 * in a base directory. optimise first recurses on half-resolution copies written to a "small"
 * subdirectory, down to level 3, and doubles the coarse warps back up. At each level it runs 30
 * rounds: it averages all the warped images, registers each image in turn against that average
 * through the inherited spsa optimiser, composes the result into the image's stored warp and then
 * re-centres all warps on their mean. The optimiser reaches the image data only through the fields
 * average, subject, pts, initialPts and newWarp, so optimise must fill these before each spsa
 * call.
 */
package Braratia.mdl;

import Braratia.FloatImage;
import Braratia.MultiscaleWarp;
import Braratia.Powell;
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
 * Overrides Powell's func and onIteration so that a parameter vector is scored against the current
 * average image.
 */
public class GroupwiseImageRegistrationFile extends Powell
{   ArrayList<String> imageFiles	= new ArrayList<>();
    /**
     * Index of the image being registered; set in optimise just before its parameters are
     * optimised.
     */
    int	width, height, current;
    FloatImage[] average	= new FloatImage[3];
    FloatImage[] subject	= new FloatImage[3];
    FloatImage[] subwarped	= new FloatImage[3];
    
    /**
     * pts holds the control-point positions the parameters move, and initialPts holds the fixed
     * positions they are interpolated from.
     */
    Point2D.Float pts[], initialPts[];
    /**
     * getWarp reconfigures and returns this one object on every call, so any warp it returned
     * earlier changes with it.
     */
    MultiscaleWarp newWarp;
    int count		= 0;
    GroupwiseImageRegistrationFile lowres;
    /**
     * Set to 4000 at level 0, falling to 1000 at level 3.
     */
    double scaleFactor;
    static FileWriter fw;
    /**
     * File names are appended directly to this string, so it must end with a path separator.
     */
    String baseDir;
    
    /**
     * The first image sets the width and height used for every image. A fresh warp is then written
     * for each image, which overwrites any warp files already in baseDir.
     */
    public GroupwiseImageRegistrationFile(ArrayList<String> imageFiles, int pcount, String baseDir) throws IOException
    {
        this.imageFiles = imageFiles;
        this.baseDir	 = baseDir;
        
        BufferedImage img = ImageIO.read(new File(baseDir, imageFiles.get(0)));
        this.width	 = img.getWidth();
        this.height	 = img.getHeight();
        
        for (int i=0; i < imageFiles.size(); i++)
        {	MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
            multiScaleEdgeMDLFile.writeWarp(lw, baseDir+"warp"+i+".warp");
        }
        
        for(int k=0;k<3;k++)
            subject[k]	= new FloatImage(width, height);
    }
    
    /**
     * Each image is split into three channel planes, reduced by 2 with the 0.25/0.5/0.25 filter
     * and saved as JPEG under the same name in small/. The returned instance works in that
     * directory, and its constructor writes fresh warp files there.
     */
    GroupwiseImageRegistrationFile getLowRes(int pcount) throws IOException
    {
        File subDir = new File(baseDir, "small");
        subDir.mkdirs();
        String subDirStr = subDir.getPath()+File.separator;
        
        for (String imFile : imageFiles)
        {
            BufferedImage img = ImageIO.read(new File(baseDir, imFile));
            FloatImage[] fimg = new FloatImage[3];
            FloatImage[] small = new FloatImage[3];
            for (int k=0;k<3;k++)
            {   fimg[k]	= new FloatImage();
                small[k] = new FloatImage();
            }
            FloatImage.convertImage(img, fimg[0], fimg[1], fimg[2]);
            
            // Reduce image by factor 2
            float[] filter = {0.25f, 0.5f, 0.25f};
            for (int k=0;k<3;k++)
                small[k].reduce(fimg[k], filter, 1);
            
            BufferedImage smallImg = FloatImage.reconvertImage(small[0], small[1], small[2]);
            ImageIO.write(smallImg, "jpeg", new File(subDirStr+imFile));
        }
        
        return new GroupwiseImageRegistrationFile(imageFiles, pcount, subDirStr);
    }
    
    /**
     * Lifts the coarse warps to this resolution. Coarse pixel (x,y) becomes source point (2x,2y),
     * and its warp value is doubled: (3,4) holding (3.5,4.2) gives source (6,8) and dest (7,8.4).
     * It needs lowres set and its warps already optimised, which optimise ensures.
     */
    void upsampleWarps() throws FileNotFoundException, IOException, ClassNotFoundException
    {
        Point2D.Float[] source = new Point2D.Float[lowres.width*lowres.height];
        Point2D.Float[] dest	= new Point2D.Float[lowres.width*lowres.height];
        
        int j = 0;
        for(int y=0;y<lowres.height;y++)
            for(int x=0;x<lowres.width;x++)
            {
                source[j]	= new Point2D.Float(2*x, 2*y);
                dest[j]	   = new Point2D.Float();
                j++;
            }
        
        for (int i=0; i < imageFiles.size(); i++)
        {
            MultiscaleWarp low = multiScaleEdgeMDLFile.readWarp(baseDir+"small"+File.separator+"warp"+i+".warp");
            MultiscaleWarp high = multiScaleEdgeMDLFile.readWarp(baseDir+"warp"+i+".warp");
            
            j = 0;
            for(int y=0;y<lowres.height;y++)
                for(int x=0;x<lowres.width;x++)
                {   float[] u = low.get(x,y);
                    dest[j].x	= 2*u[0];
                    dest[j].y	= 2*u[1];
                    j++;
                }
            high.interpolate(source.length, source, dest, false);
            multiScaleEdgeMDLFile.writeWarp(high, baseDir+"warp"+i+".warp");
        }
    }
    
    /**
     * Lays a pcount by pcount grid at steps of width/(pcount+1), each point jittered by up to half
     * a step. With width 220 and pcount 10 the step is 20 and x runs 20..200, ±10. Two separate
     * copies are returned so that moving one leaves the other unchanged.
     */
    Point2D.Float[][] initialisePoints(int pcount)
    {
        Point2D.Float[] initialPoints = new Point2D.Float[pcount*pcount];
        Point2D.Float[] copyPoints	= new Point2D.Float[pcount*pcount];
        int	wstep		= width/(pcount+1);
        int	hstep		= height/(pcount+1);
        
        for (int i=0;i<pcount;i++)
            for (int j=0;j<pcount;j++)
            {
                initialPoints[i+pcount*j] = new Point2D.Float((i+1)*wstep+(float)(Math.random()-0.5)*wstep, (j+1)*hstep+(float)(Math.random()-0.5)*hstep);
                copyPoints[i+j*pcount] = new Point2D.Float(initialPoints[i+j*pcount].x, initialPoints[i+pcount*j].y);
            }
        
        Point2D.Float[][] res = { initialPoints, copyPoints };
        return res;
    }
    
    /**
     * For each control point, nudges x and then y by shift, interpolates the warp and projects the
     * warp field onto the channel gradients taken with a 5-tap central difference. This gives two
     * entries per point, in x-then-y order, and each coordinate is restored afterwards.
     */
    ArrayList<FloatImage[]> calculateDerivatives(FloatImage[] fimg, float shift)
    {
        ArrayList<FloatImage[]> derivatives = new ArrayList<>();
        MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
        
        FloatImage[] Ix	= new FloatImage[3];
        FloatImage[] Iy	= new FloatImage[3];
        float[] div_filt = {0.125f, 0.25f, 0.0f, -0.25f, -0.125f};
        
        for(int i=0;i<3;i++)
        {	Ix[i]  = new FloatImage(width, height);
            Iy[i]  = new FloatImage(width, height);
            
            fimg[i].convolve_x(Ix[i], div_filt, 2, 1);
            fimg[i].convolve_y(Iy[i], div_filt, 2, 1);
        }
        FloatImage Wy	= new FloatImage(width, height);
        FloatImage Wx	= new FloatImage(width, height);
        
        for (int i=0;i<pts.length;i++)
        {	pts[i].x += shift;
            lw.interpolate(initialPts.length, initialPts, pts, true);
            
            FloatImage[] diff = new FloatImage[3];
            for (int k=0; k<3; k++)
            {
                // convert reloads Wx and Wy on every channel because multiply and add overwrite
                // them in place.
                lw.convert(Wx, Wy);
                Wx.multiply(Ix[k]);
                Wy.multiply(Iy[k]);
                Wx.add(Wy);
                diff[k]	= Wx.shift(0.0f, 1.0f/shift);
            }
            derivatives.add(diff);
            
            diff = new FloatImage[3];
            pts[i].x -= shift;
            pts[i].y += shift;
            lw.interpolate(initialPts.length, initialPts, pts, true);
            for(int k=0;k<3;k++)
            {   lw.convert(Wx, Wy);
                Wx.multiply(Ix[k]);
                Wy.multiply(Iy[k]);
                Wx.add(Wy);
                diff[k]	= Wx.shift(0.0f, 1.0f/shift);
            }
            derivatives.add(diff);
            
            pts[i].y -= shift;
        }
        return derivatives;
    }
    
    /**
     * Stacks the warped subject as f and one flattened derivative image per row of df.
     */
    TaylorSolver getTaylorSolver(ArrayList<FloatImage[]> derivatives)
    {
        int length = width*height;
        double[][] df	= new double[derivatives.size()][length*3];
        double[]	f	 = vectorise(subwarped);
        for (int j=0; j < derivatives.size(); j++)
            df[j] = vectorise(derivatives.get(j));
        
        TaylorSolver ts = new TaylorSolver(f, df);
        return ts;
    }
    
    CAAMSolver getCAAMSolver(FloatImage[] start, ArrayList<FloatImage[]> derivatives)
    {
        int length = width*height;
        double[][] df	= new double[derivatives.size()][length*3];
        double[]	f	 = vectorise(start);
        for (int j=0; j < derivatives.size(); j++)
            df[j] = vectorise(derivatives.get(j));
        
        CAAMSolver ts = new CAAMSolver(f, df);
        return ts;
    }
    
    /**
     * Channel-major layout, index i + k*width*height. For a 4 by 3 image, pixel 5 of channel 1
     * lands at 5+12=17. unvectorise reverses the same mapping.
     */
    double[] vectorise(FloatImage[] fimg)
    {	double[] f = new double[width*height*3];
        for (int k=0;k<3;k++)
            for (int i=0; i<width*height; i++)
                f[i+k*width*height] = fimg[k].getData()[i];
        return f;
    }
    
    FloatImage[] unvectorise(double[] vec)
    {
        FloatImage[] fimg = new FloatImage[3];
        for (int i=0;i<3;i++)
        {   fimg[i] = new FloatImage(width, height);
            for (int k=0;k<width*height;k++)
            {	fimg[i].getData()[k] = (float)vec[k+i*width*height];
            }
        }
        return fimg;
    }
    
    /**
     * leaveOut skips one image, and -1 keeps every image. j counts only the images kept, so
     * addToAverage receives a running count with no gaps. Each warped image is also saved as JPEG
     * in the working directory; a write failure is printed and does not stop the average.
     */
    FloatImage[] calculateAverage(int leaveOut) throws FileNotFoundException, IOException, ClassNotFoundException
    {
        FloatImage[] avFimg = new FloatImage[3];
        for (int i=0; i<3; i++)
            avFimg[i] = new FloatImage(width, height);
        
        int j = 0;
        for (int i=0; i<imageFiles.size(); i++)
        {	if (i != leaveOut)
        {
            MultiscaleWarp lw = multiScaleEdgeMDLFile.readWarp(baseDir+"warp"+i+".warp");
            
            FloatImage[] fimg = new FloatImage[3];
            for (int k=0;k<3;k++)
                fimg[k] = new FloatImage(width, height);
            BufferedImage img = ImageIO.read(new File(baseDir, imageFiles.get(i)));
            FloatImage.convertImage(img, fimg[0], fimg[1], fimg[2]);
            
            for (int k=0;k<3;k++)
            {	fimg[k] = lw.warpFloatImage(fimg[k]);
                avFimg[k].addToAverage(fimg[k], j);
            }
            BufferedImage bimg = FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2]);

	    try {
		ImageIO.write(bimg, "jpeg", new File("GIR_awarped"+i+".jpg"));
            } catch (IOException e)
            {
		e.printStackTrace();
            }
            j++;
        }
        }
        
        return avFimg;
    }
    
    /**
     * Recursion runs from level 0 (full size) to level 3, halving each time. The coarsest level is
     * optimised first, and upsampleWarps then seeds this level's warp files from it.
     */
    void optimise(int level, int pcount) throws IOException, FileNotFoundException, ClassNotFoundException
    {
        if (level < 3)
        {	lowres = getLowRes(pcount);
            lowres.optimise(level+1, pcount);
            upsampleWarps();
        }
        
        scaleFactor = 1000*(4-level);
        newWarp = new MultiscaleWarp(width, height, width, height);
        
        double div = 5.0;
        
        for (int i = 0; i < 30; i++)
        {
            System.out.println("Iteration "+i);
            // Recomputed once per round, so every image in the round is scored against the same
            // average.
            average = calculateAverage(-1);

	    BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av_"+level+"_"+i+".jpg"));
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            
            //	Register each face to the current average
            for (int j = 0; j < imageFiles.size(); j++)
            {
                System.out.println("Face "+j);
                current = j;
                // The grid is rebuilt with fresh jitter for each image, and pts and initialPts
                // start equal, so the starting point set maps each point onto itself.
                Point2D.Float[][] ptArr = initialisePoints(pcount);
                pts = ptArr[0];
                initialPts = ptArr[1];
                
                MultiscaleWarp warp = multiScaleEdgeMDLFile.readWarp(baseDir+"warp"+current+".warp");
                BufferedImage img	= ImageIO.read(new File(baseDir, imageFiles.get(current)));
                BufferedImage warped	= warp.warpImage(img);
                // subject already carries the stored warp, so the optimiser searches only for an
                // increment on top of it.
                FloatImage.convertImage(warped, subject[0], subject[1], subject[2]);
                
                double[] p;
                // The first 10 coarsest-level rounds fit six affine parameters that start at zero,
                // which getWarp maps to the unit matrix. All other rounds fit two coordinates per
                // control point.
                if (level == 3 && i < 10)
                    p	= new double[6];
                else
                {	p	= new double[2*pts.length];
                    for (int k = 0; k<pts.length; k++)
                    {	p[2*k] = pts[k].x;
                        p[2*k+1] = pts[k].y;
                    }
                }
                
                spsa(p, width*0.001, width*0.001, 1.0, 0.602, 0.101, 1.0e-10, 100);
                
                MultiscaleWarp lw = getWarp(p);
                // The optimised increment is composed into the image's stored warp and saved
                // before the next image is read.
                warp.concatenate(lw);
                multiScaleEdgeMDLFile.writeWarp(warp, baseDir+"warp"+current+".warp");
            }
            
            // Re-centring on the mean warp after every round stops the group from drifting
            // together away from the images.
            normaliseWarps();
        }
        
        average = calculateAverage(-1);
	BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
        try {
	    ImageIO.write(bimg, "jpeg", new File("GIR_av_final"+level+".jpg"));
	} catch (IOException e)
	{
	    e.printStackTrace();
        }
    }
    
    /**
     * Leave-one-out score: each warped image is compared with the average of all the others, and
     * the squared differences are summed over pixels and channels.
     */
    double calculateObjectiveFunction() throws FileNotFoundException, IOException, ClassNotFoundException
    {	double error = 0.0;
        
        for (int i=0; i<imageFiles.size(); i++)
        {	average = calculateAverage(i);
            MultiscaleWarp warp = multiScaleEdgeMDLFile.readWarp(baseDir+"warp"+i+".warp");
            
            BufferedImage img	= ImageIO.read(new File(baseDir, imageFiles.get(i)));
            FloatImage.convertImage(img, subject[0], subject[1], subject[2]);
            
            FloatImage[] diff	= new FloatImage[3];
            for (int k=0; k<3; k++)
            {	diff[k] = warp.warpFloatImage(subject[k]);
                diff[k].subtract(average[k]);
                error += diff[k].dotProduct(diff[k]);
            }
        }
        return error;
    }
    
    /**
     * Averages the displacement of every pixel over all stored warps. Two warps giving (10,5) and
     * (12,7) at a pixel yield (11,6). N is a float so the division does not truncate.
     */
    MultiscaleWarp averageWarps() throws FileNotFoundException, IOException, ClassNotFoundException
    {
        MultiscaleWarp avWarp = new MultiscaleWarp(width, height, width, height);
        
        Point2D.Float[] source = new Point2D.Float[width*height];
        Point2D.Float[] dest	= new Point2D.Float[width*height];
        
        int i=0;
        for (int y=0; y<height; y++)
            for (int x=0; x<width; x++)
            {	source[i] = new Point2D.Float(x, y);
                dest[i] = new Point2D.Float(0, 0);
                i++;
            }
        
        float N = imageFiles.size();
        
        for (int j=0; j<imageFiles.size(); j++)
        {
            MultiscaleWarp w = multiScaleEdgeMDLFile.readWarp(baseDir+"warp"+j+".warp");
            
            i = 0;
            for (int y=0;y<height;y++)
                for (int x = 0;x<width;x++)
                {   float[] u = w.get(x,y);
                    dest[i].x	+= u[0]/N;
                    dest[i].y	+= u[1]/N;
                    i++;
                }
        }
        avWarp.interpolate(source.length, source, dest, false);
        
        return avWarp;
    }
    
    /**
     * For each stored warp, the mean warp's value at a pixel becomes the source point and the
     * image warp's value becomes the dest point. The rewritten warp therefore carries mean
     * positions onto that image's positions.
     */
    void normaliseWarps() throws FileNotFoundException, IOException, ClassNotFoundException
    {
        MultiscaleWarp avWarp = averageWarps();
        
        Point2D.Float[] source = new Point2D.Float[width*height];
        Point2D.Float[] dest	= new Point2D.Float[width*height];
        
        int i=0;
        for (int y=0;y<height;y++)
            for (int x = 0;x<width;x++)
            {   source[i] = new Point2D.Float(0.0f, 0.0f);
                dest[i]	= new Point2D.Float(0.0f, 0.0f);
                i++;
            }
        
        for (int j=0; j<imageFiles.size(); j++)
        {
            MultiscaleWarp w = multiScaleEdgeMDLFile.readWarp(baseDir+"warp"+j+".warp");
            i = 0;
            for (int y=0;y<height;y++)
                for (int x = 0;x<width;x++)
                {   float[] u = w.get(x,y);
                    float[] v = avWarp.get(x,y);
                    dest[i].x	= u[0];
                    dest[i].y	= u[1];
                    source[i].x = v[0];
                    source[i].y = v[1];
                    i++;
                }
            
            w.interpolate(source.length, source, dest, false);
            multiScaleEdgeMDLFile.writeWarp(w, baseDir+"warp"+j+".warp");
        }
    }
    
    /**
     * Swaps each slot with a random slot, giving some permutation of 0..size-1.
     */
    static int[] getRandomOrder(int size)
    {	int[] order = new int[size];
        
        for (int i=0; i<size; i++)
            order[i] = i;
        for (int i=0; i<size; i++)
        {
            int v	= (int)(size*Math.random());
            int tmp = order[i];
            order[i] = order[v];
            order[v] = tmp;
        }
        return order;
    }
    
    @Override
    public double func(double[] params)
    {
        return func(params, false);
    }
    
    FloatImage[] getWarped(double[] params)
    {
        MultiscaleWarp lw = getWarp(params);
        
        FloatImage[] diff	 = new FloatImage[3];
        for (int k=0; k<3; k++)
            diff[k]	= lw.warpFloatImage(subject[k]);
        
        return diff;
    }
    
    /**
     * With six parameters the diagonal is 1+0.01p, the off-diagonals are 0.01p and the
     * translations are 10p. For example params[0]=5 gives 1.05 and params[2]=0.3 gives 3.0.
     * Otherwise parameter pairs become target points interpolated from initialPts.
     */
    MultiscaleWarp getWarp(double[] params)
    {
        MultiscaleWarp lw = newWarp;
        Point2D.Float[] ps;
        
        // Six parameters describe a scaled affine transform
        if (params.length == 6)
        {
            double[]	affineParam = new double[6];
            affineParam[0]	= 1.0 + 0.01*params[0];
            affineParam[1]	= 0.01*params[1];
            affineParam[2]	= 10.0*params[2];
            affineParam[3]	= 0.01*params[3];
            affineParam[4]	= 1.0 + 0.01*params[4];
            affineParam[5]	= 10.0*params[5];
            lw.setAffine(affineParam);
            return lw;
        }
        
        ps	= new Point2D.Float[pts.length];
        
        for (int k = 0;k<pts.length;k++)
            ps[k]	= new Point2D.Float((float)params[2*k], (float)params[2*k+1]);
        
        lw.interpolate(pts.length, initialPts, ps, true);
        float s = lw.overlap(0.1F);
        System.out.println("scaled by "+s);
        
        return lw;
    }
    
    FloatImage[] getWarped(double[] params, FloatImage[] fimg)
    {
        MultiscaleWarp lw = getWarp(params);
        
        FloatImage[] diff	 = new FloatImage[3];
        for (int k=0; k<3; k++)
            diff[k]	= lw.warpFloatImage(fimg[k]);
        
        return diff;
    }
    
    /**
     * Squared difference from the average, divided by pixel count, three channels and 256 squared.
     * A 100 by 100 image with a raw sum of 3.0e8 scores 3.0e8/1.96608e9, about 0.153.
     */
    public double func(double[] params, boolean display)
    {
        FloatImage[] diff = getWarped(params);
        
        double error = 0.0;
        for (int k=0;k<3;k++)
        {	diff[k].subtract(average[k]);
            error += diff[k].dotProduct(diff[k]);
        }
        error /= width * height * 3.0 * 256.0*256.0;
        
        if (display)
        {
            System.out.println("\nError = "+error);
        }
        return error;
    }
    
    @Override
    public void onIteration(double[] params)
    {
        func(params, true);
    }
    
    /**
     * Each line of the list file contributes its first token: a quoted string without its quotes,
     * or else the first run of non-space characters. The line "my face.jpg" extra gives my
     * face.jpg, and blank lines give nothing.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException
    {
        ArrayList<String> images = new ArrayList<>();
        
        Scanner sc = new Scanner(new File(args[0]));
        String regex = "\"([^\"]*)\"|(\\S+)";
        while (sc.hasNextLine())
        {
            String line = sc.nextLine();
            String iname;
            Matcher m = Pattern.compile(regex).matcher(line);
            if (m.find())
            {
                if (m.group(1)!=null)
                    iname = m.group(1);
                else
                    iname = m.group(2);
                
                images.add(iname);
            }
        }
        
        sc.close();
        
        // Warp file names are appended directly to the base directory
        GroupwiseImageRegistrationFile gir = new GroupwiseImageRegistrationFile(images, 10, System.getProperty("user.dir")+File.separator);
        // Registration uses a 10 by 10 control-point grid at every level.
        gir.optimise(0, 10);
    }
}
