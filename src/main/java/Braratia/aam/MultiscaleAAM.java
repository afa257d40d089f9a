package Braratia.aam;

import Braratia.ASM;
import Braratia.FloatImage;
import Braratia.LinearWarp;
import Braratia.PCA;
import Braratia.PCI;
import Braratia.Powell;
import Braratia.PowellException;
import Braratia.Template;
import Braratia.mask.MaskInterface;

import java.awt.Image;

/**
 * An active appearance model fitted coarse to fine: the shape is the ASM's average and PCA, placed
 * by the positions of points 0 and 1 (the eyes), the appearance is the PCI. As CAAMPowell does at
 * one scale, Powell minimises the negative normalised cross-correlation, inside the mask, of the
 * subject warped to the PCI's average shape with the PCI's reconstruction of it. Level l halves
 * the image, the average shape and the mask l times; levels are fitted from levels-1 down to
 * finest, each from the last one's result. The shape model is taken from the ASM when this is built.
 */
public class MultiscaleAAM {
    static final float[] KERNEL = { 0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f };

    PCI pci;
    PCA pca;
    Template shapeMean;
    int levels, finest;
    // per level: the PCI's average template and the mask drawn on it, at the level's size
    Template[] avTem;
    FloatImage[] mskfimg;

    public MultiscaleAAM(MaskInterface mask, ASM asm, PCI pci, int levels, int finest) {
        this.pci = pci;
        this.pca = asm.getPCA();
        this.shapeMean = asm.getTemplate().clone();
        this.levels = levels;
        this.finest = finest;

        avTem = new Template[levels];
        mskfimg = new FloatImage[levels];
        FloatImage av = pci.getAverage()[0];
        for (int l = 0; l < levels; l++) {
            avTem[l] = pci.getTemplate().clone();
            avTem[l].zoom(1.0f / (1 << l), 1.0f / (1 << l), 0, 0);
            mskfimg[l] = mask.getAsFloatImage(avTem[l], av.getWidth(), av.getHeight(), 0.0f, 1.0f);
            av = reduce(av);
        }
    }

    /** img filtered and halved in size, so that pixel (x,y) of the result lies at (2x,2y) in img. */
    static FloatImage reduce(FloatImage img) {
        FloatImage small = new FloatImage();
        small.reduce(img, KERNEL, 2);
        return small;
    }

    /**
     * Returns a new template fitted to image from start. At each level, up to appIterations rounds
     * each run Powell for up to iterations iterations, with tolerance converged, then rebuild the
     * appearance from the fit; the rounds stop early once one lowers the error by no more than
     * converged.
     */
    public Template fitAAM(Image image, Template start, int iterations, int appIterations, double converged) {
        FloatImage[][] sub = new FloatImage[levels][3];
        for (int k = 0; k < 3; k++) sub[0][k] = new FloatImage();
        FloatImage.convertImage(image, sub[0][0], sub[0][1], sub[0][2], null);
        for (int l = 1; l < levels; l++)
            for (int k = 0; k < 3; k++) sub[l][k] = reduce(sub[l - 1][k]);

        Template template = start.clone();
        for (int l = levels - 1; l >= finest; l--) {
            float s = 1 << l;
            template.zoom(1 / s, 1 / s, 0, 0);
            LevelFit fit = new LevelFit(l, sub, template);
            for (int i = 0; i < appIterations; i++) {
                double[] params = fit.reconvertParams(template.getPCAandRBparameters(pca, shapeMean));
                double error = fit.func(params);
                double[][] xi = new double[params.length][params.length];
                for (int j = 0; j < params.length; j++) xi[j][j] = 1.0;
                try {
                    fit.powell(params, xi, params.length, converged, new int[1], new double[1], iterations);
                } catch (PowellException e) {
                    // the iterations ran out: params hold the best fit found
                }
                template.reconstructPCAandRB(pca, shapeMean, fit.convertParams(params));
                fit.updateAppearance();
                if (error - fit.func(fit.reconvertParams(template.getPCAandRBparameters(pca, shapeMean))) <= converged)
                    break;
            }
            template.zoom(s, s, 0, 0);
        }
        return template;
    }

    /** The fit at one level, in that level's pixels. */
    class LevelFit extends Powell {
        int level;
        FloatImage[][] sub;
        Template template;
        LinearWarp warp;
        FloatImage[] app = new FloatImage[3];
        // pixels per position parameter: a tenth of the start's eye distance
        float unit;

        LevelFit(int level, FloatImage[][] sub, Template template) {
            this.level = level;
            this.sub = sub;
            this.template = template;
            warp = new LinearWarp(mskfimg[level].getWidth(), mskfimg[level].getHeight(), sub[level][0].getWidth(), sub[level][0].getHeight(), true);
            unit = (float) template.getPoint(0).distance(template.getPoint(1)) / 10;
            updateAppearance();
        }

        /**
         * The PCI's reconstruction of the subject under the template, made at full size and then
         * reduced to the level, with its mean removed.
         */
        void updateAppearance() {
            float s = 1 << level;
            Template full = template.clone();
            full.zoom(s, s, 0, 0);
            FloatImage[] av = pci.getAverage();
            LinearWarp fullWarp = new LinearWarp(av[0].getWidth(), av[0].getHeight(), sub[0][0].getWidth(), sub[0][0].getHeight(), true);
            fullWarp.interpolate(full, avTem[0], false, true);
            FloatImage[] warped = new FloatImage[3];
            for (int k = 0; k < 3; k++) warped[k] = fullWarp.warpFloatImage(sub[0][k]);
            app = pci.reconstruct(pci.analyse(warped));
            for (int l = 0; l < level; l++)
                for (int k = 0; k < 3; k++) app[k] = reduce(app[k]);
            subtractMean(app);
        }

        /** Subtracts the mean of the three channels inside the mask from each. */
        void subtractMean(FloatImage[] img) {
            float mean = 0.0f;
            for (int k = 0; k < img.length; k++) mean += img[k].dotProduct(mskfimg[level]);
            for (int k = 0; k < img.length; k++) img[k].subtract(mean / (img.length * (float) mskfimg[level].sum()));
        }

        /** Positions in units of unit pixels, shape weights in three standard deviations. */
        float[] convertParams(double[] params) {
            float[] fparams = new float[params.length];
            for (int i = 0; i < 4; i++) fparams[i] = (float) (params[i] * unit);
            for (int i = 4; i < params.length; i++) fparams[i] = (float) (params[i] * Math.sqrt(pca.getD(i - 4)) * 3.0);
            return fparams;
        }

        double[] reconvertParams(float[] fparams) {
            double[] params = new double[fparams.length];
            for (int i = 0; i < 4; i++) params[i] = fparams[i] / unit;
            for (int i = 4; i < params.length; i++) params[i] = fparams[i] / (Math.sqrt(pca.getD(i - 4)) * 3.0);
            return params;
        }

        /**
         * Sets the template from params and returns the negative normalised cross-correlation; 1,
         * the worst, where the warp leaves no texture.
         */
        public double func(double[] params) {
            template.reconstructPCAandRB(pca, shapeMean, convertParams(params));
            warp.interpolate(template, avTem[level], false, true);
            FloatImage[] warped = new FloatImage[3];
            for (int k = 0; k < 3; k++) warped[k] = warp.warpFloatImage(sub[level][k]);
            subtractMean(warped);

            double fg = 0.0, f2 = 0.0, g2 = 0.0;
            for (int k = 0; k < 3; k++) {
                fg += warped[k].dotProduct(app[k], mskfimg[level]);
                f2 += warped[k].dotProduct(warped[k], mskfimg[level]);
                g2 += app[k].dotProduct(app[k], mskfimg[level]);
            }
            double ncc = fg / Math.sqrt(f2 * g2);
            return Double.isNaN(ncc) ? 1.0 : -ncc;
        }

        public void onIteration(double[] params) {}
    }
}
