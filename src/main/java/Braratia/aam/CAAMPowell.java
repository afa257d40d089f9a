/*
 * Fits a template to one image by Powell search, scoring each candidate by the negative normalised
 * cross-correlation between the image, warped into the mean-template frame, and an appearance
 * rebuilt from the appearance model. The search variables are four values scaled by image size
 * plus one per PCA component, rescaled by convertParams and reconvertParams so that 0.5 means
 * image centre or a zero coefficient. func rebuilds the shared template from the variables, warps
 * the three channels, and scores them against the reference appearance app under a mask; solve
 * alternates Powell fits with updateAppearance, which re-derives app from the image under the
 * latest template. test runs this over a list of images and writes per-point errors and
 * histograms.
 */
package Braratia.aam;

import Braratia.FloatImage;
import Braratia.LinearWarp;
import Braratia.Mask;
import Braratia.PCA;
import Braratia.PCI;
import Braratia.Powell;
import Braratia.Template;
import Braratia.mask.MaskInterface;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StreamTokenizer;

import javax.imageio.ImageIO;

public class CAAMPowell extends Powell{
    Image subject;
    PCA pca;
    PCI pci;
    Template template;
    /**
     * Copy of the appearance model's mean template, the frame every warp maps into; copying leaves
     * the model's own template unchanged.
     */
    Template avrg;
    /**
     * Subject image split into three float channels, made once in the constructor and warped again
     * on every evaluation.
     */
    FloatImage[] sub;
    FloatImage[] average;
    LinearWarp warp;
    /**
     * Reference appearance the subject is scored against, with one shared mean removed; only the
     * constructor and updateAppearance rebuild it.
     */
    FloatImage[] app;
    /**
     * Mask drawn over the mean template at the mean image's size with 0.0 and 1.0 as its two fill
     * values, used as the weight in every dot product.
     */
    FloatImage mskfimg;
    /**
     * Only onIteration advances this, so func prints the same number for every evaluation between
     * two onIteration calls.
     */
    int count = 0;

    /**
     * The starting template is used here to warp the subject into the mean frame, project the
     * result onto the appearance model and rebuild it, giving the first reference appearance.
     */
    public CAAMPowell(MaskInterface mask, PCA pca, PCI pci, Image subject, Template template) {
        this.pca = pca;
        this.pci = pci;
        this.subject = subject;
        this.template = template;

        sub = new FloatImage[3];
        for(int i=0;i<sub.length;i++) sub[i] = new FloatImage();

        FloatImage.convertImage(subject, sub[0], sub[1], sub[2], null);

        average = pci.getAverage();
        avrg = new Template();
        avrg.copy(pci.getTemplate());

        warp = new LinearWarp(average[0].getWidth(),average[0].getHeight(),sub[0].getWidth(),sub[0].getHeight(),true);

        warp.interpolate(template,avrg,false,true);
        FloatImage[] warped = new FloatImage[3];
        for(int j=0;j<3;j++) warped[j] = warp.warpFloatImage(sub[j]);

        float[] params = pci.analyse(warped);
        app = pci.reconstruct(params);

        subtractMean(app,getMean(app));
        mskfimg = mask.getAsFloatImage(avrg,average[0].getWidth(),average[0].getHeight(),0.0f,1.0f);
    }

    /**
     * Average of the per-channel means, so channel means 10, 20 and 30 give 20; subtractMean then
     * removes this single value from every channel, so differences between channels survive.
     */
    float getMean(FloatImage[] img) {
        float mean = 0.0f;
        for(int k=0;k<img.length;k++) mean+=img[k].getMean();
        return mean/img.length;
    }

    void subtractMean(FloatImage[] img, float mean) {
        for(int k=0;k<img.length;k++) img[k].subtract(mean);
    }

    /**
     * Repeats the constructor's projection with the template as currently fitted, so the reference
     * appearance follows the shape found so far.
     */
    public void updateAppearance() {
        warp.interpolate(template,avrg,false,true);
        FloatImage[] warped = new FloatImage[3];

        for(int j=0;j<3;j++) warped[j] = warp.warpFloatImage(sub[j]);

        float[] params = pci.analyse(warped);
        app = pci.reconstruct(params);

        subtractMean(app,getMean(app));
    }

    /**
     * (p-0.5)*W+W/2 reduces to p*W, so on a 640-wide image 0.5 gives 320 and 0.75 gives 480;
     * entries 0 and 2 use width, 1 and 3 height. Each PCA entry becomes (p-0.5)*3*sqrt(getD(i)),
     * so 0.5 gives 0, and 0 or 1 give 1.5 times sqrt(getD(i)) either side.
     */
    public float[] convertParams(double[] params) {
        float[] fparams = new float[params.length];

        fparams[0] = (float)((params[0]-0.5)*subject.getWidth(null)+subject.getWidth(null)/2.0f);
        fparams[1] = (float)((params[1]-0.5)*subject.getHeight(null)+subject.getHeight(null)/2.0f);
        fparams[2] = (float)((params[2]-0.5)*subject.getWidth(null)+subject.getWidth(null)/2.0f);
        fparams[3] = (float)((params[3]-0.5)*subject.getHeight(null)+subject.getHeight(null)/2.0f);
        for(int i=0;i<pca.getCount();i++) {
            fparams[i+4] = (float)((params[i+4]-0.5)*Math.sqrt(pca.getD(i))*3.0);
        }

        return fparams;
    }

    /**
     * Inverse of convertParams, so 480 on a 640-wide image gives back 0.75 and a zero PCA
     * coefficient gives 0.5.
     */
    public double[] reconvertParams(float[] fparams) {
        double[] params = new double[fparams.length];

        params[0] = (double)(fparams[0]-subject.getWidth(null)/2.0f)/subject.getWidth(null)+0.5;
        params[1] = (double)(fparams[1]-subject.getHeight(null)/2.0f)/subject.getHeight(null)+0.5;
        params[2] = (double)(fparams[2]-subject.getWidth(null)/2.0f)/subject.getWidth(null)+0.5;
        params[3] = (double)(fparams[3]-subject.getHeight(null)/2.0f)/subject.getHeight(null)+0.5;
        for(int i=0;i<pca.getCount();i++) {
            params[i+4] = fparams[i+4]/(Math.sqrt(pca.getD(i))*3.0) + 0.5;
        }

        return params;
    }

    /**
     * Rebuilds the shared template from the variables, warps the subject with it, removes the mean
     * and forms the masked correlation fg/sqrt(f2*g2) against app. The sign is flipped so that
     * lowering the returned value raises the correlation, making a perfect match -1; if either
     * masked energy is zero the ratio is not finite. Every call changes the template, so it holds
     * the last point tried.
     */
    public double func(double[] params) {
        float[] fparams = convertParams(params);

        template.reconstructPCAandRB(pca,avrg,fparams);

        warp.interpolate(template,avrg,false,true);
        FloatImage[] warped = new FloatImage[3];
        double fg = 0.0, f2 = 0.0, g2 = 0.0;

        for(int j=0;j<3;j++) warped[j] = warp.warpFloatImage(sub[j]);
        subtractMean(warped, getMean(warped));

        for(int j=0;j<3;j++) {
            fg+=warped[j].dotProduct(app[j],mskfimg);
            f2+=warped[j].dotProduct(warped[j],mskfimg);
            g2+=app[j].dotProduct(app[j],mskfimg);
        }

        double ncc = fg/Math.sqrt(f2*g2);
        System.out.println("NCC("+count+") = "+ncc);
        return -ncc;
    }

    /**
     * For the given point writes the template to template_recon plus count plus .tem in the
     * working directory, prints the correlation without the sign flip, and advances count; a write
     * failure ends the program.
     */
    public void onIteration(double[] params) {
        float[] fparams = convertParams(params);
        template.reconstructPCAandRB(pca,avrg,fparams);

        PrintStream ps;

        try {
            ps = new PrintStream("template_recon"+count+".tem", "US-ASCII");
            template.write(ps);
            ps.flush();
            ps.close();
        } catch (Exception e) {
            System.out.println(e);
            System.exit(0);
        }

        warp.interpolate(template,avrg,false,true);
        FloatImage[] warped = new FloatImage[3];
        double fg = 0.0, f2 = 0.0, g2 = 0.0;

        for(int j=0;j<3;j++) warped[j] = warp.warpFloatImage(sub[j]);
        subtractMean(warped, getMean(warped));

        for(int j=0;j<3;j++) {
            fg+=warped[j].dotProduct(app[j],mskfimg);
            f2+=warped[j].dotProduct(warped[j],mskfimg);
            g2+=app[j].dotProduct(app[j],mskfimg);
        }

        double ncc = fg/Math.sqrt(f2*g2);
        System.out.println("NCC = "+ncc);
        count++;
    }

    /**
     * Starts Powell from the current template's parameters with the unit vectors as initial search
     * directions, passing one-element arrays for the iteration count and final value. The template
     * is rebuilt from the final point before returning; an exception gives null instead.
     */
    public Template solveSingle(int maxits, double converged) {
        float[] fparams = template.getPCAandRBparameters(pca, avrg);
        double[] params = reconvertParams(fparams);

        double[][] xp = new double[params.length][params.length];

        for(int i=0;i<params.length;i++) xp[i][i] = 1.0;

        int[] iter = new int[1];
        double[] fret = new double[1];

        try {
            powell(params, xp, params.length, converged, iter, fret, maxits);
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }

        fparams = convertParams(params);
        template.reconstructPCAandRB(pca,avrg,fparams);

        return template;
    }

    /**
     * The do-while always makes at least one pass and stops after maxAppIts passes or once error
     * minus the new error is no more than converged. Both stages write into the same template
     * object that is returned.
     */
    public Template solve(int maxAppIts, int maxits, double converged) {
        float[] fparams = template.getPCAandRBparameters(pca, avrg);
        double[] params = reconvertParams(fparams);

        double error = func(params);
        double newerror = 0;

        int i = 0;
        do {
            solveSingle(maxits, converged);

            updateAppearance();

            fparams = template.getPCAandRBparameters(pca, avrg);
            params = reconvertParams(fparams);
            newerror = func(params);
        } while(++i<maxAppIts && (error-newerror)>converged);

        return template;
    }

    /**
     * Arguments: appearance model file, PCA file, mask file, list file and result file; 20 and 0.9
     * go to the readers as given.
     */
    public static void main(String[] args) {
        try {
            PCI pci = new PCI();
            pci.read(args[0],20);

            PCA pca = new PCA();
            pca.readBinary(args[1], 0.9);

            Mask mask = new Mask();
            mask.read(new File(args[2]));

            test(args[3],args[4],pci,pca,mask);
        } catch(Exception e) { System.out.println(e); }

    }

    public static void test(String listFile, String resFile, PCI pci, PCA pca, MaskInterface mask) {
        FileReader fr = null;
        FileWriter fw = null;
        try {
            fr = new FileReader(listFile);
            fw = new FileWriter(resFile);

            // Digits, '-', '.' and '/' lose their number meaning and become word characters,
            // together with '_', ':', ';' and backslash, so paths come back whole; double quotes
            // allow paths with spaces.
            StreamTokenizer st = new StreamTokenizer(fr);
            st.ordinaryChars('-','9');
            st.wordChars('-','9');
            st.wordChars('_','_');
            st.wordChars(':',':');
            st.wordChars(';',';');
            st.wordChars('\\','\\');
            st.wordChars('/','/');
            st.quoteChar('"');

            st.nextToken();
            Image subject;

            int[] hist = new int[256];

            Template avrg = pci.getTemplate();

            // The list alternates image path and template path; each pair is one test case.
            while(st.ttype != st.TT_EOF) {
                subject = ImageIO.read(new File(st.sval));

                System.out.println(st.sval);
                st.nextToken();
                Template template = new Template();
                template.read(st.sval);

                // Points 0 and 1 of the ground truth give the distance that normalises every
                // error, and are passed to normaliseEyes to place the copied mean template.
                Point2D.Float leftEye = template.getPoint(0);
                Point2D.Float rightEye = template.getPoint(1);
                float dx = leftEye.x-rightEye.x;
                float dy = leftEye.y-rightEye.y;
                double eyedist = Math.sqrt(dx*dx+dy*dy);

                Template newTemplate = new Template();
                newTemplate.copy(avrg);
                newTemplate.normaliseEyes(leftEye,rightEye,0,1);

                CAAMPowell pow = new CAAMPowell(mask, pca, pci, subject, newTemplate);

                // Up to 10 appearance passes, each allowing up to 10 Powell iterations, with
                // threshold 0.1.
                newTemplate = pow.solve(10,10,0.1);

                File temFile = new File(st.sval);
                // The fitted template is saved beside the ground-truth file with powell_ prefixed
                // to its name.
                PrintStream out = new PrintStream(new File(temFile.getParentFile(), "powell_"+temFile.getName()));
                newTemplate.write(out);
                out.close();

                for(int i=0;i<avrg.size();i++) {
                    Point2D.Float p1 = template.getPoint(i);
                    Point2D.Float p2 = newTemplate.getPoint(i);
                    dx = p1.x-p2.x;
                    dy = p1.y-p2.y;
                    double error = Math.sqrt(dx*dx+dy*dy)/eyedist;

                    fw.write(error+", ");

                    // 256 bins cover errors from 0 up to 0.20 of the eye distance, so 0.05 falls
                    // into bin 64; errors of 0.20 or more go into no bin.
                    int bin = (int)(hist.length*error/0.20);
                    if(bin<hist.length) hist[bin]++;
                }

                fw.write("\n");

                st.nextToken();
            }

            // Each raw count is written before the running sum is added, so this line holds the
            // histogram and the next loop the cumulative counts; raw 2, 3, 1 becomes 2, 5, 6.
            for(int i=0;i<hist.length;i++) {
                fw.write(hist[i]+", ");
                if(i>0) hist[i]+=hist[i-1];
            }

            fw.write("\n");

            for(int i=0;i<hist.length;i++) {
                fw.write(hist[i]+", ");
            }


            fw.flush();
            fw.close();
            fr.close();
        } catch (IOException e) {
            System.out.println(e);
        } finally {
            try {
                if(fw != null) fw.close();
            } catch (IOException e) {
                System.out.println(e);
            }
            try {
                if(fr != null) fr.close();
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    }
}
