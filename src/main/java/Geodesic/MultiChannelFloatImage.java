/*
 * Holds an image as parallel FloatImage planes, one per channel, that share one width and height.
 * It builds them from AWT images, image files or a simple text format. On top of that it offers
 * per-pixel vector access, convolution with mirrored borders and dilated kernels, downsampling, a
 * 42-response filter bank, texture descriptors (SAC, rotation-invariant LBP, histograms), RGB and
 * HSV colour transfer, and writers to text and image files. Many operations allocate a fresh
 * instance of matching size and fill it pixel by pixel through get/set, which read or write one
 * value per channel. width, height, nbChannels and the channels array must agree; the readers
 * readRGB, readTiff and readGreyImage store into slots that must already exist.
 * buildTextonDictionary chains readRGB, applyBankFilter and k-means clustering to turn image files
 * into texton centres.
 */
package Geodesic;

import Braratia.FloatImage;
import Braratia.Template;
import Braratia.Warp;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class MultiChannelFloatImage {

    /**
     * Number of planes that get, set and the per-channel loops visit; after changeNbChannel it can
     * be smaller than channels.length.
     */
    int nbChannels;
    /**
     * One FloatImage per channel; setChannel stores references here, so a plane can end up shared
     * with another image.
     */
    FloatImage[] channels;
    /**
     * Loops over pixels use these fields rather than the planes' own sizes, so they must be kept
     * in step with the planes by every mutator.
     */
    int height;
    int width;

    /**
     * Leaves channels null: readFile and copy allocate their own array, but readRGB, readTiff and
     * readGreyImage store into existing slots and need setNbChannel or the sized constructor
     * first.
     */
    public MultiChannelFloatImage(){
        nbChannels = 0;
        width = 0;
        height = 0;
        channels = null;
    }


    /**
     * Each plane is created by FloatImage(width, height); a zero size is allowed and is used as a
     * placeholder that the file readers later replace slot by slot.
     */
    public MultiChannelFloatImage(int width, int height, int nbChannel) {
        this.nbChannels = nbChannel;
        this.channels = new FloatImage[nbChannel];
        this.height = height;
        this.width = width;
        for(int i = 0; i < nbChannels; i++ ) {
            this.channels[i] = new FloatImage(width, height);
        }
    }

    /**
     * Copies band i of the raster into channel i sample by sample; getSample returns an int, so
     * channels hold the raster's integer sample values.
     */
    public MultiChannelFloatImage(BufferedImage img){
        nbChannels = img.getRaster().getNumBands();
        width = img.getWidth();
        height = img.getHeight();
        channels = new FloatImage[nbChannels];
        for(int i =0; i < nbChannels; i++ ) {
            channels[i] = new FloatImage(width, height);
            for(int k = 0; k < width; k++ ) {
                for(int l = 0; l < height; l++) {
                    channels[i].set(k, l, img.getRaster().getSample(k, l, i));
                }
            }
        }
    }

    /**
     * Copies value by value into a new plane, so the result never shares storage with img;
     * getChannel relies on this to hand out an independent one-channel image.
     */
    public MultiChannelFloatImage(FloatImage img){
        nbChannels = 1;
        width = img.getWidth();
        height = img.getHeight();
        channels = new FloatImage[1];
        channels[0] = new FloatImage(width, height);
        for(int k = 0; k < width; k++ ) {
            for(int l = 0; l < height; l++) {
                channels[0].set(k, l, img.get(k, l));
            }
        }
    }


    /**
     * Replaces all state with a fresh array of new planes filled by FloatImage.copy, so the two
     * instances do not share the array itself; the previous planes of this image are dropped.
     */
    public void copy(MultiChannelFloatImage img) {
        this.nbChannels = img.nbChannels;
        this.channels = new FloatImage[img.nbChannels];
        this.height = img.height;
        this.width = img.width;
        for(int i = 0; i < img.nbChannels; i++) {
            this.channels[i] = new FloatImage();
            this.channels[i].copy(img.channels[i]);
        }
    }


    /**
     * Reads the first file only to size the sample table, then filters every fourth file, clusters
     * all per-pixel feature vectors with Weka.runKmeans and wraps each of the nbTexton centres in
     * a Texton. It returns null for an empty list or when the clustering call returns null.
     */
    public static ArrayList<Texton> buildTextonDictionary(
        ArrayList<File> files, int radius, int nbTexton)
    {
        ArrayList<Texton> centers = new ArrayList();
        // Must equal the channel count produced by applyBankFilter, 3 scales times 14 kernels.
        int featureSize = 42;
        // Three empty slots so that readRGB can drop its red, green and blue planes into channels
        // 0 to 2.
        MultiChannelFloatImage img = new MultiChannelFloatImage(0, 0 , 3);
        if(files.size() > 0){
            img.readRGB(files.get(0).getAbsolutePath());
            int sampleSize = img.getWidth();
            // Only every fourth file is sampled, so the table holds (files+3)/4 images of
            // sampleSize*sampleSize pixels, plus one extra row. Each row carries the 42 filter
            // responses from applyBankFilter.
            float[][] data = new float[((files.size()+3)/4)*sampleSize*sampleSize+1][featureSize];
            int index = 0;
            for(int i = 0; i < files.size(); i++) {
                if(i%4==0) {
                    img.readRGB(files.get(i).getAbsolutePath());
                    // Only channel 1 is filtered, which readRGB fills with green values.
                    MultiChannelFloatImage tmp = img.applyBankFilter(radius, 1);
                    for(int j = 0; j < tmp.width; j++ ) {
                        for(int k = 0; k < tmp.height; k++) {
                            for(int l = 0; l < tmp.nbChannels; l++ ) {
                                // Rows are laid out pixel-major with the sampled image as the
                                // inner index, stride (files.size()+3)/4. With 8 files and sampleSize
                                // 10, two images are read and pixel (3,2) of the second one goes
                                // to row 1 + 2*(3+2*10) = 47. Every sampled image is assumed to be
                                // sampleSize pixels on each side.
                                data[index+((files.size()+3)/4)*(j+k*sampleSize)][l] =
                                        tmp.get(j, k)[l];
                            }
                        }
                    }
                    // index counts sampled images and is the offset of the current image inside
                    // each pixel's group of rows.
                    index++;
                }
            }
            System.out.println("K-Means running...");
            // runKmeans writes the centres into this table; its return value is only checked
            // against null.
            float[][] tmpCenters = new float[nbTexton][featureSize];
            if(Weka.runKmeans(data, nbTexton, tmpCenters) == null)
                return null;
            for(int i =0; i < nbTexton; i++) {
                Texton tn = new Texton();
                for(int j = 0; j < featureSize; j++) {
                    tn.featureVect.add(tmpCenters[i][j]);
                }
                centers.add(tn);
            }
            return centers;
        }
        else {
            return null;
        }
    }


    /**
     * Convolves the whole image with 14 kernels of win = 2*radius+1 taps per side at dilations 1,
     * 2 and 3, and keeps only the requested channel of each response. Kernel f at scale s lands in
     * output channel f + 14*s, so channels 0 to 13 are the finest scale and 28 to 41 the coarsest.
     */
    public MultiChannelFloatImage applyBankFilter(int radius,int channel) {
        MultiChannelFloatImage res = new MultiChannelFloatImage(this.width, this.height, 42);
        int win = 2*radius+1;
        // radius/2 is integer division done before the multiply: radius 5 gives 2*3 = 6, radius 4
        // gives 6 as well.
        float lambda = radius/2*3;
        // Computed from win in double and then narrowed; radius 5 gives win 11 and sigma 11/6.4 =
        // 1.71875.
        float sigma = (float)(win/6.4);

        //Generate Gabor filters with 6 orientations, each applied at 3 different scales.
        float[] gabor1 = GeodesicUtils.generateGabor(win, win, 0, lambda, 1, 1);
        float[] gabor2 = GeodesicUtils.generateGabor(win, win, (float)(Math.PI/4), lambda, 1, 1);
        float[] gabor3 = GeodesicUtils.generateGabor(win, win, (float)(Math.PI/3), lambda, 1, 1);
        float[] gabor4 = GeodesicUtils.generateGabor(win, win, (float)(Math.PI/2), lambda,1, 1);
        float[] gabor5 = GeodesicUtils.generateGabor(win, win, (float)(3*Math.PI/4), lambda, 1, 1);
        float[] gabor6 = GeodesicUtils.generateGabor(win, win, (float)(2*Math.PI/3), lambda,1, 1);

        //Generate four DoG filters with different second sigmas.
        float[] dog1 = GeodesicUtils.generateDoG(win, win, sigma, sigma-1);
        float[] dog2 = GeodesicUtils.generateDoG(win, win, sigma, sigma-2);
        float[] dog3 = GeodesicUtils.generateDoG(win, win, sigma, sigma-3);
        float[] dog4 = GeodesicUtils.generateDoG(win, win, sigma, sigma-4);

        //Generate four Gaussians with 4 different scales.
        float[] gaus1 = GeodesicUtils.generateGaussian(win, win, 4*(float)(win/6.4));
        float[] gaus2 = GeodesicUtils.generateGaussian(win, win, 3*(float)(win/6.4));
        float[] gaus3 = GeodesicUtils.generateGaussian(win, win, 2*(float)(win/6.4));
        float[] gaus4 = GeodesicUtils.generateGaussian(win, win, 1*(float)(win/6.4));

        // Scale s+1 spaces the taps s+1 pixels apart, so an 11-tap kernel spans 11, 21 and 31
        // pixels at the three scales.
        for(int s = 0; s < 3; s++ ) {
        // Each convolve filters every channel of this image, and getChannel then copies out just
        // the one requested, so the stored plane is not shared with the discarded result.
        res.setChannel(0+s*14, this.convolve(gabor1, win, s+1).getChannel(channel));
        res.setChannel(1+s*14, this.convolve(gabor2, win, s+1).getChannel(channel));
        res.setChannel(2+s*14, this.convolve(gabor3, win, s+1).getChannel(channel));
        res.setChannel(3+s*14, this.convolve(gabor4, win, s+1).getChannel(channel));
        res.setChannel(4+s*14, this.convolve(gabor5, win, s+1).getChannel(channel));
        res.setChannel(5+s*14, this.convolve(gabor6, win, s+1).getChannel(channel));
        res.setChannel(6+s*14, this.convolve(dog1, win, s+1).getChannel(channel));
        res.setChannel(7+s*14, this.convolve(dog2, win, s+1).getChannel(channel));
        res.setChannel(8+s*14, this.convolve(dog3, win, s+1).getChannel(channel));
        res.setChannel(9+s*14, this.convolve(dog4, win, s+1).getChannel(channel));
        res.setChannel(10+s*14, this.convolve(gaus1, win, s+1).getChannel(channel));
        res.setChannel(11+s*14, this.convolve(gaus2, win, s+1).getChannel(channel));
        res.setChannel(12+s*14, this.convolve(gaus3, win, s+1).getChannel(channel));
        res.setChannel(13+s*14, this.convolve(gaus4, win, s+1).getChannel(channel));
        }
        return res;
    }

    /**
     * Splits both images with the same Gaussian and mask, keeps element 0 of the split of this
     * image, and adds element 1 of the split of src inside the mask through correctHSV. correctHSV
     * ends with fromHSV, so the returned image is RGB rescaled to 0..255.
     */
    public MultiChannelFloatImage transferDetail(
            MultiChannelFloatImage src,
            MultiChannelFloatImage mask)
    {
        // Placeholder that copy fully replaces.
        MultiChannelFloatImage res = new MultiChannelFloatImage(0, 0, 3);
        int win = 51;
        // The two-argument generateGaussian overload chooses the width itself; win/2 = 25 is
        // passed as the kernel centre.
        float[] loFilt = GeodesicUtils.generateGaussian(win, win);
        MultiChannelFloatImage[] hl =
                GeodesicUtils.separateLowHighFreqrenciesHSV(
                        this, loFilt, mask, win/2, win, win, 1);

        res.copy(hl[0]);
        MultiChannelFloatImage[] hl1 =
                GeodesicUtils.separateLowHighFreqrenciesHSV(
                        src, loFilt, mask, win/2, win, win, 1);
        MultiChannelFloatImage rm = hl1[1];

        // correctHSV returns null when mask is not the size of res, and this method then returns
        // that null.
        res = res.correctHSV(rm, mask, win, win);
        return res;
    }

    /**
     * The planes allocated by the constructor are replaced with FloatImage.getSubImage results,
     * but width and height are taken from w and h, so those planes must really measure w by h.
     */
    public MultiChannelFloatImage getSubImage(int x, int y ,int w, int h) {
        MultiChannelFloatImage sub = new MultiChannelFloatImage(w, h, this.nbChannels);
        for(int i = 0; i < nbChannels; i++) {
            sub.channels[i] = this.channels[i].getSubImage(x, y, w, h);
        }
        return sub;
    }

    /**
     * The fields are updated together with each plane through FloatImage.setSize; what happens to
     * the pixel values depends on that method.
     */
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        for(int i = 0; i < nbChannels; i++) {
            this.channels[i].setSize(w, h);
        }
    }

    /**
     * Discards every plane and installs empty FloatImage instances but leaves width and height
     * untouched, so the fields and the planes disagree until a reader such as readRGB refills
     * both.
     */
    public void setNbChannel(int i) {
        this.channels = null;
        this.channels = new FloatImage[i];
        for(int j = 0; j < i; j++) {
            this.channels[j] = new FloatImage();
        }
        this.nbChannels = i;
    }

    /**
     * Only shrinks: a request of nbChannels or more returns at once. The array keeps its length
     * with the trailing slots nulled, so shrinking 42 channels to 3 keeps channels 0 to 2 in a
     * 42-slot array.
     */
    public void changeNbChannel(int i) {
        if(i>=this.nbChannels){
            return;
        }
        for(int j = i; j < this.nbChannels; j++) {
            this.channels[j] = null;
        }
        this.nbChannels = i;
    }


    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Allocates a new array on every call, so loops that call get several times per pixel allocate
     * each time.
     */
    public float[] get(int x, int y) {
        float[] res = new float[this.nbChannels];
        for(int i = 0; i < this.nbChannels; i++ ) {
            res[i] = this.channels[i].get(x, y);
        }
        return res;
    }

     /**
      * Uses FloatImage's own linear indexing, so the pixel order is whatever that class defines.
      */
     public float[] get(int index) {
        float[] res = new float[this.nbChannels];
        for(int i = 0; i < this.nbChannels; i++ ) {
            res[i] = this.channels[i].get(index);
        }
        return res;
    }

    /**
     * A vector of the wrong length is ignored without any error: setting a three-channel image
     * with a one-element array changes nothing. Several callers rely on or are limited by this
     * check.
     */
    public void set(int x, int y,float[] v){
        if(v.length !=
                this.nbChannels){
            return;
        }
        for(int i = 0; i <this.nbChannels; i++) {
            this.channels[i].set(x, y, v[i]);
        }
    }

    /**
     * Writes the same scalar into every channel.
     */
    public void set(int x, int y, float v){
        for(int i = 0; i < this.nbChannels; i++) {
            this.channels[i].set(x, y, v);
        }
    }

    /**
     * Collects the 8*radius pixels of the square ring at distance radius, clockwise in image
     * coordinates: top edge left to right, right edge downward, bottom edge right to left, left
     * edge upward, each corner once. For radius 1 entry 0 is (i-1,j-1) and entry 4 is (i+1,j+1),
     * so entry k+4*radius always lies opposite entry k through the centre. There is no border
     * handling, so i and j must be at least radius inside the image.
     */
    public float[][] getNeighbours(int i, int j, int radius) {
        int win_size = 2*radius+1;
        int  nbPixelsPerSide = win_size -1 ;
        float[][] res = new float[4*nbPixelsPerSide][this.nbChannels];
        int left = i-radius;
        int top = j-radius;
        int right = i+radius;
        int bottom = j+radius;
        for(int k = 0; k < nbPixelsPerSide; k++) {
           res[k] = this.get(left+k,top);
           res[k+nbPixelsPerSide*2] = this.get(right-k,bottom);
           res[k+nbPixelsPerSide] = this.get(right,top+k);
           res[k+nbPixelsPerSide*3] = this.get(left,bottom-k);
        }
        return res;
    }

    /**
     * Writes the first three channels, truncated toward zero by the int casts, into the byte
     * raster band by band; the image must have at least three channels.
     */
    public BufferedImage getBufImage() {
        BufferedImage res = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        for(int i = 0; i < width; i++ ) {
            for(int j = 0; j < height; j++) {
                int tmp[] = new int[3];
                tmp[0] = (int)this.get(i, j)[0];
                tmp[1] = (int)this.get(i, j)[1];
                tmp[2] = (int)this.get(i, j)[2];
                res.getRaster().setPixel(i, j, tmp);
            }
        }
        return res;
    }

    /**
     * Always builds three channels from the first three raster bands, read as floats through
     * getPixel.
     */
    public static MultiChannelFloatImage fromBufImage(BufferedImage img){
        MultiChannelFloatImage nm =
                new MultiChannelFloatImage(img.getWidth(),img.getHeight(), 3);
        for(int i =0; i < nm.width; i++) {
            for(int j = 0; j < nm.height; j++) {
                float[] tmp = new float[3];
                img.getRaster().getPixel(i, j, tmp);
                nm.set(i, j, tmp);
            }
        }
        return nm;
    }

     /**
      * Each channel is eroded on its own through FloatImage.erode2D and copied into a fresh image
      * of the same size.
      */
     public MultiChannelFloatImage erode() {
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        for(int c = 0; c < this.nbChannels; c++) {
            res.channels[c].copy(this.channels[c].erode2D((float)0.0));
        }
        return res;
    }

    /**
     * Mirror of erode, using FloatImage.dilate2D per channel.
     */
    public MultiChannelFloatImage dilate() {
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        for(int c = 0; c < this.nbChannels; c++) {
            res.channels[c].copy(this.channels[c].dilate2D((float)0.0));
        }
        return res;
    }

      /**
       * Samples nbNeighbours points on a circle of the given radius at angles 2*pi*n/nbNeighbours,
       * starting at (i+radius, j) and turning toward increasing y, each rounded to the nearest
       * pixel rather than interpolated. With radius 1 and 8 neighbours, n = 1 gives cos = sin =
       * 0.707, which rounds to (i+1, j+1). Rounded points must fall inside the image because no
       * clamping is done.
       */
      public float[][] getNeighbours(int i, int j, int radius, int nbNeighbours) {
        float[][] res = new float[nbNeighbours][this.nbChannels];

        for(int n = 0; n < nbNeighbours; n++) {
            int x = (int)Math.round(radius*Math.cos(2*Math.PI*n/nbNeighbours))+i;
            int y = (int)Math.round(radius*Math.sin(2*Math.PI*n/nbNeighbours))+j;
           res[n] = this.get(x,y);
        }
      return res;
    }

    /**
     * Pads x columns on both the left and right and y rows on both the top and bottom with
     * growingPix. A 10 by 8 image grown with x = 2 and y = 1 becomes 14 by 10, with source pixel
     * (0,0) at (2,1).
     */
    public MultiChannelFloatImage grow(int x, int y, float[] growingPix) {
        if(growingPix.length!=this.nbChannels){
            System.err.println("The growing pixel must have same num channel than image!");
            return null;
        }
        int new_width = this.width + 2*x;
        int new_height = this.height +2*y;

        MultiChannelFloatImage res =
                new MultiChannelFloatImage(new_width, new_height, this.nbChannels);
        for(int i =0; i <res.width; i++){
            for(int j = 0; j < res.height; j++) {
                if(i >= x && i < x+ this.width &&
                        j >= y && j < y+this.height){
                    res.set(i, j, this.get(i-x, j-y));
                }
                else{
                    res.set(i, j, growingPix);
                }
            }
        }
        return res;
    }

    /**
     * Same padding, but it also marks copied pixels 1 and padding 0 in mask. Since those writes
     * are one-element arrays, set only applies them when mask has exactly one channel, and mask
     * must already be at least the grown size.
     */
    public MultiChannelFloatImage grow(int x, int y, float[] growingPix, MultiChannelFloatImage mask) {
        if(mask== null)
            return null;
        if(growingPix.length!=this.nbChannels){
            System.err.println("The growing pixel must have same num channel than image!");
            return null;
        }
        int new_width = this.width + 2*x;
        int new_height = this.height +2*y;

        MultiChannelFloatImage res =
                new MultiChannelFloatImage(new_width, new_height, this.nbChannels);
        for(int i =0; i <res.width; i++){
            for(int j = 0; j < res.height; j++) {
                if(i >= x && i < x+ this.width &&
                        j >= y && j < y+this.height){
                    res.set(i, j, this.get(i-x, j-y));
                    mask.set(i, j, new float[]{1});
                }
                else{
                    res.set(i, j, growingPix);
                    mask.set(i, j, new float[]{0});
                }
            }
        }
        return res;
    }

    /**
     * Java zero-fills a new float array, so the padding is 0 in every channel.
     */
    public MultiChannelFloatImage grow(int x, int y) {
        float[] pix = new float[nbChannels];
        for(int i =0; i < nbChannels; i++ ) {
            pix[0] = 0;
        }
        return this.grow(x, y, pix);
    }


    /**
     * Where the first channel of mask is non-zero, writes this minus input for the first three
     * channels; elsewhere the copied values of this remain. The three-element result passes set's
     * length check only for three-channel images. Only this and input are checked for equal size;
     * mask must be at least as large.
     */
    public MultiChannelFloatImage substract(MultiChannelFloatImage input, MultiChannelFloatImage mask) {
        if(this.height != input.height || this.width != input.width){
            System.err.println("The two images need to be of same size!");
            return null;
        }
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        res.copy(this);
        for(int i = 0; i < this.width; i++ ) {
            for(int j = 0; j < this.height; j++){
                if(mask.get(i, j)[0]!=0){
                    float[] v1 = this.get(i, j);
                    float[] v2 = input.get(i,j);
                    float[] tmp = {v1[0]-v2[0], v1[1]-v2[1], v1[2]-v2[2]};
                    res.set(i, j, tmp);
                }
            }
        }
        return res;
    }


    /**
     * Adds plane by plane through FloatImage.add on a copy, so this is left unchanged; input must
     * have at least nbChannels channels.
     */
    public MultiChannelFloatImage add(MultiChannelFloatImage input) {
        if(this.height != input.height || this.width != input.width){
            System.err.println("The two images need to be of same size!");
            return null;
        }
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        res.copy(this);
        for(int c = 0; c < this.nbChannels; c++) {
            res.channels[c].add(input.channels[c]);
        }
        return res;
    }

    /**
     * Sums every channel only where the first channel of mask is non-zero; other pixels keep the
     * copied value of this.
     */
    public MultiChannelFloatImage add(MultiChannelFloatImage input, MultiChannelFloatImage mask) {
        if(this.height != input.height || this.width != input.width){
            System.err.println("The two images need to be of same size!");
            return null;
        }
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        res.copy(this);
        for(int i = 0; i < res.width; i++ ) {
            for(int j = 0; j <res. height; j++) {
               if(mask.get(i, j)[0]==0)
                   continue;
               float[] tmp = new float[this.nbChannels];
               for(int c = 0; c < this.nbChannels; c++) {
                   tmp[c] = this.get(i,j)[c] + input.get(i, j)[c];
               }
               res.set(i, j, tmp);
            }
         }

        return res;
    }



    public void readFile(String fileName) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(fileName));
            String line = null;
            int w = 0 ;
            int h = 0;
            int i = 0;
            while((line = reader.readLine())!=null) {
                if(line.startsWith("w")){
                    StringTokenizer st = new StringTokenizer(line);
                    st.nextToken();
                    this.width =  Integer.parseInt(st.nextToken());
                }
                else if(line.startsWith("h")) {
                    StringTokenizer st =  new StringTokenizer(line);
                    st.nextToken();
                    this.height = Integer.parseInt(st.nextToken());
                }
                else if(line.startsWith("c")){
                    StringTokenizer st = new StringTokenizer(line);
                    st.nextToken();
                    this.nbChannels = Integer.parseInt(st.nextToken());
                    this.channels = new FloatImage[this.nbChannels];
                    for(int c = 0; c < this.nbChannels; c++) {
                        this.channels[c] = new FloatImage(width, height);
                    }
                }
                else if(!line.isEmpty()){

                    // Float.parseFloat trims the spaces around each value, and the blank token
                    // after writeFile's trailing separator is never read because the loop stops
                    // after nbChannels tokens.
                    StringTokenizer st =  new StringTokenizer(line, ",");
                    for(int c = 0; c < this.nbChannels; c++) {
                        float v = Float.parseFloat(st.nextToken());
                        int y = i/this.width;
                        int x = i%this.width;
                        this.channels[c].set(x, y, v);
                    }
                    i++;
                }


            }
        }
        catch(IOException x) {
            System.err.format("IOException: %s%n", x);
        }
        finally {
            try {
                if(reader != null)
                    reader.close();
            }
            catch(IOException e) {

            }
        }
    }

    /**
     * Redraws the decoded image onto a TYPE_INT_RGB canvas so that any supported format ends up as
     * packed RGB. Red, green and blue, each 0 to 255, replace channels 0, 1 and 2 while nbChannels
     * stays as it was, so at least three slots must already exist.
     */
    public void readRGB(String file){
        try {
            BufferedImage im = ImageIO.read(new File(file));
            BufferedImage bimg = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = bimg.createGraphics();
            g.drawRenderedImage(im, null);
            width = bimg.getWidth();
            height = bimg.getHeight();

            int[] pix = new int[width*height];

            // Fills pix row by row, with pixel (x,y) at x + width*y; the loops below unpack it
            // with the same formula.
            bimg.getRGB(0, 0, width, height,  pix,  0, width);
            float[] data_r = new float[width*height];
            float[] data_g = new float[width*height];
            float[] data_b = new float[width*height];

            for(int y = 0; y < bimg.getHeight(); y++) {
                for(int x = 0; x < bimg.getWidth(); x++) {
                    Color c = new Color(pix[x+width*y]);
                    float r = c.getRed();
                    float g1 = c.getGreen();
                    float b = c.getBlue();
                    float[] RGB = {r, g1, b};
                    data_r[x+width*y] = RGB[0];
                    data_g[x+width*y] = RGB[1];
                    data_b[x+width*y] = RGB[2];
                }
            }
            channels[0] = new FloatImage(width, height, data_r);
            channels[1] = new FloatImage(width, height, data_g);
            channels[2] = new FloatImage(width, height, data_b);
        }
        catch (IOException ex) {
            Logger.getLogger(NormalMap.class.getName()).log(Level.SEVERE, null, ex);
        }


    }

    /**
     * Runs the external convert program to turn the file into a temporary PNG, waits for it to
     * finish plus a further three seconds, then reads that PNG. Because getRGB always returns
     * default RGB values, the result matches readRGB. An interrupt is logged and returns with the
     * image unchanged.
     */
    public void readTiff(String file){
        try {
            String[] args = new String[]{"convert",file,"/home/someuser/tmp.png"};
            Runtime rt = Runtime.getRuntime();
            Process p = rt.exec(args);
            try {
                p.waitFor();

                Thread.sleep(3000);
                
            } catch (InterruptedException ex) {
                Logger.getLogger(MultiChannelFloatImage.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }


            BufferedImage bimg = ImageIO.read(new File("/home/someuser/tmp.png"));
            width = bimg.getWidth();
            height = bimg.getHeight();

            int[] pix = new int[width*height];

            bimg.getRGB(0, 0, width, height,  pix,  0, width);
            float[] data_r = new float[width*height];
            float[] data_g = new float[width*height];
            float[] data_b = new float[width*height];

            for(int y = 0; y < bimg.getHeight(); y++) {
                for(int x = 0; x < bimg.getWidth(); x++) {
                    Color c = new Color(pix[x+width*y]);
                    float r = c.getRed();
                    float g1 = c.getGreen();
                    float b = c.getBlue();
                    float[] RGB = {r, g1, b};
                    data_r[x+width*y] = RGB[0];
                    data_g[x+width*y] = RGB[1];
                    data_b[x+width*y] = RGB[2];
                }
            }
            channels[0] = new FloatImage(width, height, data_r);
            channels[1] = new FloatImage(width, height, data_g);
            channels[2] = new FloatImage(width, height, data_b);
        }
        catch (IOException ex) {
            Logger.getLogger(NormalMap.class.getName()).log(Level.SEVERE, null, ex);
        }


    }

    /**
     * Only the first raster band is read, and it replaces channel 0; other channels and nbChannels
     * are left alone. getPixel allocates its own array when given null.
     */
    public void readGreyImage(String file){
        try {
            BufferedImage bimg = ImageIO.read(new File(file));
            width = bimg.getWidth();
            height = bimg.getHeight();

            int[] pix = new int[width*height];
            Raster rimg = bimg.getRaster();
            float[] data_r = new float[width*height];
            for(int y = 0; y < bimg.getHeight(); y++) {
                for(int x = 0; x < bimg.getWidth(); x++) {
                    float[] tmp = null;
                    data_r[x+width*y] = rimg.getPixel(x, y, tmp)[0];
                }
            }
            channels[0] = new FloatImage(width, height, data_r);
        }
        catch (IOException ex) {
            Logger.getLogger(NormalMap.class.getName()).log(Level.SEVERE, null, ex);
        }


    }




    float[] getMean() {
        float[] res = new float[this.nbChannels];
        for(int i = 0; i < this.nbChannels; i++) {
            res[i] = this.channels[i].getMean();
        }
        return res;
    }

    /**
     * Takes element 1 of FloatImage.getMeanAndSD for each channel.
     */
    float[] getStdDev() {
        float[] res =  new float[this.nbChannels];
        for(int i = 0; i < this.nbChannels; i++) {
            res[i] = this.channels[i].getMeanAndSD()[1];
        }
        return res;
    }

    float[] getMax() {
        float[] res = new float [this.nbChannels];
        for(int i = 0; i < this.nbChannels; i++  ) {
            res[i] = this.channels[i].getMax();
        }
        return res;
    }

    /**
     * Largest of the per-channel maxima; with no channels it returns -Float.MAX_VALUE.
     */
    float getMaxf()
    {
        float[] tmp  = this.getMax();
        float max = -Float.MAX_VALUE;
        for(int i = 0; i < tmp.length; i++ ) {
            if(max < tmp[i]){
                max = tmp[i];
            }
        }
        return max;
    }

    float[] getMin() {
        float[] res = new float [this.nbChannels];
        for(int i = 0; i < this.nbChannels; i++  ) {
            res[i] = this.channels[i].getMin();
        }
        return res;
    }

    /**
     * Smallest of the per-channel minima; with no channels it returns Float.MAX_VALUE.
     */
    float getMinf()
    {
        float[] tmp  = this.getMin();
        float min = Float.MAX_VALUE;
        for(int i = 0; i < tmp.length; i++ ) {
            if(min > tmp[i]){
                min = tmp[i];
            }
        }
        return min;
    }



    /**
     * Packs the four statistics per channel into a four-bin Histogram: bin 0 mean, 1 standard
     * deviation, 2 maximum, 3 minimum.
     */
    Histogram getStats(){
        Histogram res = new Histogram(this.nbChannels, 4);
        float[] mean = this.getMean();
        float[] max = this.getMax();
        float[] min = this.getMin();
        float[] std = this.getStdDev();
        for(int i = 0; i < this.nbChannels; i++) {
            res.setBin(0, i, mean[i]);
            res.setBin(1, i, std[i]);
            res.setBin(2, i, max[i]);
            res.setBin(3, i, min[i]);
        }
        return res;
    }


    /**
     * Pixel (x,y) moves to (y,x), so a 10 by 6 image becomes 6 by 10.
     */
    public MultiChannelFloatImage transpose() {
        MultiChannelFloatImage res = new MultiChannelFloatImage(this.height, this.width,this.nbChannels );
        for(int y =0; y < this.height; y++) {
            for(int x = 0; x < this.width; x++) {
                res.set(y, x, this.get(x, y));
            }
        }
        return res;
    }

    /**
     * Square kernel of size taps per side centred at size/2; size 11 gives centre 5.
     */
    public MultiChannelFloatImage convolve(float[] filter, int size, int scale) {
        return this.convolve(filter, size/2, size, size, scale);
    }

    /**
     * Correlates each channel with filter, stored row-major, without flipping it. Tap (i,j) reads
     * input pixel (x + (i-m)*scale, y + (j-m)*scale). Coordinates outside the image are folded
     * back by taking the absolute value modulo twice the size and reflecting anything past the
     * edge. With width 10, k = -3 reads column 3, k = 12 reads 20-12-1 = 7, and k = -1 reads
     * column 1 while k = 10 reads column 9.
     */
    public MultiChannelFloatImage convolve(
            float[] filter, int m,  int filter_dim_x, int filter_dim_y, int scale) {
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        // Reused for every pixel; this works because set copies the values into the planes.
        float[] sum = new float[this.nbChannels];
        res.setSize(width, height);
        int two_width = 2*width;
        int two_height = 2*height;

        for(int y = 0; y < this.height; y++) {
            for(int x = 0; x < this.width; x++) {
                for(int c = 0; c < this.nbChannels; c++) {
                    sum[c] = 0;
                }
                
                for(int j = 0, l = y - (m * scale); j < filter_dim_y; j++) {

                    int z = Math.abs(l) % two_height;
                    if(z >= this.height)
                        z = two_height - z - 1;


                    for(int i = 0, k = x - (m * scale); i < filter_dim_x; i++) {
                        int w = Math.abs(k) % two_width;
                        if(w >= this.width)
                           w = two_width - w - 1;

                        float[] u = this.get(w, z);
                        float f = filter[(filter_dim_x*j)+i];
                        for(int c = 0; c < this.nbChannels; c++) {
                           sum[c] += f * u[c];
                        }
                        k += scale;
                    }
                    l += scale;
                }
                res.set(x, y, sum);
            }
        }
        return res;
    }

    /**
     * Inside the mask, gathers the dilated window of pixels and its kernel weights and stores
     * GeodesicUtils.weightedMean of them. Outside the mask, pixels keep the value copied from
     * this. It returns null when mask and image differ in size.
     */
    public MultiChannelFloatImage convolve(
            float[] filter, int m, int filter_dim_x, int filter_dim_y,
            MultiChannelFloatImage mask, int scale) {
        if(mask.height != this.height || mask.width!= this.width) {
            return null;
        }
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        // win and weights are reused for every masked pixel; every cell is rewritten each time
        // because the loops cover the full kernel.
        MultiChannelFloatImage win =
                new MultiChannelFloatImage(filter_dim_x, filter_dim_y, this.nbChannels);
        FloatImage weights = new FloatImage(filter_dim_x, filter_dim_y);
        res.copy(this);
        int two_width = 2*width;
        int two_height = 2*height;

        for(int y = 0; y < this.height; y++) {
            for(int x = 0; x < this.width; x++) {
                float m_v = mask.get(x,y)[0];
                if( m_v != 0 ) {
                    for(int j = 0, l = y - (m * scale); j < filter_dim_y; j++) {

                        int z = Math.abs(l) % two_height;
                        if(z >= this.height)
                            z = two_height - z - 1;


                        for(int i = 0, k = x - (m * scale); i < filter_dim_x; i++) {
                            int w = Math.abs(k) % two_width;
                            if(w >= this.width)
                                w = two_width - w - 1;

                            float[] u = this.get(w, z);
                            win.set(i,j,u);
                            weights.set(i, j,(float) filter[(filter_dim_x*j)+i]);

                            k += scale;
                        }
                        l += scale;
                    }
                    float[] p = GeodesicUtils.weightedMean(win, weights);
                    res.set(x, y, p);
                }

            }
        }

        return res;
    }


    /**
     * Filters at every even coordinate and keeps one result per pair, rounding the size up: width
     * 7 gives 4 columns from x = 0, 2, 4 and 6. Borders are mirrored as in convolve, and the
     * kernel is centred at m with no dilation.
     */
    public MultiChannelFloatImage reduce(
        float[] filter, int m, int filter_dim_x, int filter_dim_y) {

        int new_width = (this.width+1)/2;
        int new_height = (this.height+1)/2;
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(new_width, new_height, this.nbChannels);
        float[] sum = new float[this.nbChannels];

        int two_width = 2*this.width;
        int two_height = 2*this.height;

        for(int y = 0, pix_y=0; y < this.height; y+=2, pix_y++) {
            for(int x = 0, pix_x = 0; x < this.width; x+=2, pix_x++) {
                for( int c = 0; c < this.nbChannels; c++) {
                    sum[c] = 0;
                }

                for(int j = 0, l = y - m; j < filter_dim_y; j++) {
                    int z = Math.abs(l) % two_height;

                    if(z >= this.height)
                        z = two_height - z - 1;


                    for(int i = 0, k = x - m; i < filter_dim_x; i++) {
                        int w = Math.abs(k) % two_width;
                        if(w >= this.width)
                           w = two_width - w - 1;

                        float[] u = this.get(w, z);
                        float f = filter[(filter_dim_x*j)+i];
                        for(int c = 0; c < this.nbChannels; c++) {
                           sum[c] += f * u[c];
                        }

                        k++;
                    }
                    // Runs after each kernel row with the running sum; the write after the last
                    // row holds the complete sum and is the one that stays.
                    res.set(pix_x, pix_y, sum);
                    l ++;
                }
            }
        }
       return res;
    }



    /**
     * Converts each masked RGB pixel to HSB and adds the third channel of rm to brightness. Hue
     * gets the first channel of rm minus half that channel's maximum: with a maximum of 0.4, hue
     * 0.3 and an offset of 0.25 it becomes 0.35. Both are clamped to [0,1] rather than wrapped,
     * then converted back and scaled to 0..255. Only mask values 1 and 255 count.
     */
    public MultiChannelFloatImage correct(MultiChannelFloatImage rm, MultiChannelFloatImage mask) {
        if(this.width != mask.width || this.height != mask.height) {
            System.err.println("Normal map and mask must be of same size!");
            return null;
        }
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        res.copy(this);
        float max_intensity = rm.channels[0].getMax();
        for(int i = 0; i <this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                if(mask.get(i, j)[0]==1 || mask.get(i,j)[0]==255) {


                    float[] tmp = new float[3];
                    float[] v1 = this.get(i, j);
                    float[] v2 = rm.get(i, j);

                   float[] hsv = new float[3];
                   // RGBtoHSB takes ints, so fractional RGB values are truncated before
                   // conversion.
                   Color.RGBtoHSB((int)v1[0], (int)v1[1], (int)v1[2], hsv);
                   float v = hsv[2]+v2[2];
                   if(v > 1.0f)
                       v= 1.0f;
                   if(v< 0.0f)
                       v = 0.0f;

                   float vv = hsv[0]+v2[0] -max_intensity*0.5f;
                   if(vv > 1.0f)
                       vv= 1.0f;
                   if(vv< 0.0f)
                       vv = 0.0f;

                   tmp = new Color(Color.HSBtoRGB(vv, hsv[1], v)).getRGBColorComponents(null);

                   for(int c = 0; c < this.nbChannels; c++)
                       tmp[c]*=255.0f;

                    res.set(i, j, tmp);
                }
            }
        }
        return res;
    }


    /**
     * Reads two landmark files of name:x y lines and pairs the points whose names appear in both
     * files, adding them to src and trg in the same order. It then warps the RGB rendering of this
     * image and returns it as a new three-channel image. Any exception, including a line without a
     * colon or a value with a leading space (which split turns into an empty token), prints a
     * trace and returns null.
     */
    public MultiChannelFloatImage warp(String strSrcTm, String strTrgTm) {
        BufferedImage input  = this.getBufImage();
        Warp w = Warp.createWarp(2, input.getWidth(),input.getHeight(), input.getWidth(), input.getHeight(), false);
        Template src = new Template();
        Template trg = new Template();
        try (BufferedReader bfSrc = new BufferedReader(new FileReader(strSrcTm));
                BufferedReader bfTrg = new BufferedReader(new FileReader(strTrgTm))) {


             Vector strSrc = new Vector();
             Vector strTrg = new Vector();
             HashMap hmSrc = new HashMap();
             HashMap hmTrg = new HashMap();
             String line = bfSrc.readLine();
              StringTokenizer st ;
             while(line!=null){
                 st = new StringTokenizer(line, ":");
                 hmSrc.put(st.nextToken(), st.nextToken());
                 line = bfSrc.readLine();
             }

              line = bfTrg.readLine();
             while(line!=null){
                 st = new StringTokenizer(line, ":");
                 hmTrg.put(st.nextToken(), st.nextToken());
                 line = bfTrg.readLine();
             }

             // Walks the key set of the larger map, or the target map on a tie; the containsKey
             // test below keeps only the names common to both.
             Set keys = hmSrc.size()>hmTrg.size() ? hmSrc.keySet():hmTrg.keySet();
             Iterator iter = keys.iterator();
             Object key;
             while(iter.hasNext()){
                 key = iter.next();
                 if( hmSrc.containsKey(key) && hmTrg.containsKey(key) ){
                     String[] tmp = ((String)hmSrc.get(key)).split(" ");
                     src.addPoint(Float.parseFloat(tmp[0]), Float.parseFloat(tmp[1]));
                     tmp = ((String)hmTrg.get(key)).split(" ");
                     trg.addPoint(Float.parseFloat(tmp[0]), Float.parseFloat(tmp[1]));
                 }

             }
         }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        w.interpolate(src, trg, false, false);
        BufferedImage out = w.warpImage(input);
        return fromBufImage(out);
    }


    /**
     * Returns an independent one-channel copy of plane c.
     */
    public MultiChannelFloatImage getChannel(int c ) {
        return new MultiChannelFloatImage(channels[c]);
    }

    /**
     * Stores a reference to the first plane of img without copying or checking its size, so later
     * writes to that plane show in both images.
     */
    public void setChannel(int c, MultiChannelFloatImage img) {
        channels[c] = img.channels[0];
    }

    /**
     * Treats channels 0 to 2 as hue, saturation and brightness; HSBtoRGB uses only the fractional
     * part of hue. The 0..1 components are then stretched by rescaleIntensity, so the output
     * depends on this image's own range. For example, if the extremes are 0.2 and 0.8, a component
     * of 0.5 maps to 127.5 rather than a fixed 127.5 from multiplying by 255.
     */
    public MultiChannelFloatImage fromHSV() {
        MultiChannelFloatImage res = new MultiChannelFloatImage(width, height, 3);
        for(int i = 0; i < width; i++ ) {
            for(int j = 0; j < height; j++) {
                float[] v = this.get(i, j);
                res.set(i,j, new Color(Color.HSBtoRGB(v[0], v[1], v[2])).getRGBColorComponents(null));
            }
        }
        res.rescaleIntensity(0, 255);
        return res;
    }



    /**
     * Truncates RGB to ints for RGBtoHSB; the three results lie in 0..1.
     */
    public MultiChannelFloatImage toHSV() {
        MultiChannelFloatImage res = new MultiChannelFloatImage(width, height, 3);

        for(int i = 0; i < width; i++ ) {
            for(int j = 0; j < height; j++) {
                float[] tmp = this.get(i, j);
                res.set(i, j, Color.RGBtoHSB((int)tmp[0], (int)tmp[1], (int)tmp[2], null));
            }
        }
        return res;
    }

    /**
     * Adds rm to this in the first three channels where mask is non-zero and clamps each sum to
     * [0,255]: 200 + 80 gives 255 and 30 - 50 gives 0.
     */
    public MultiChannelFloatImage correct(MultiChannelFloatImage rm, MultiChannelFloatImage mask, int lc_x, int lc_y) {
        if(this.width != mask.width || this.height != mask.height) {
            System.err.println("Normal map and mask must be of same size!");
            return null;
        }
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        res.copy(this);
        float max_intensity = rm.channels[0].getMax();
        for(int i = 0; i <this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                if(mask.get(i, j)[0]!=0 ) {
                    float[] tmp = new float[3];
                    float[] v1 = this.get(i, j);
                    float[] v2 = rm.get(i, j);


                    tmp[0] = v1[0]+v2[0] > 255? 255: v1[0]+v2[0];
                    tmp[1] = v1[1]+v2[1] > 255? 255: v1[1]+v2[1];
                    tmp[2] = v1[2]+v2[2] > 255? 255: v1[2]+v2[2];


                    if(tmp[0]<0) tmp[0] = 0;
                    if(tmp[1]<0) tmp[1] = 0;
                    if(tmp[2]<0) tmp[2] = 0;

                    res.set(i, j, tmp);
                }
            }
        }
        return res;
    }



    /**
     * Expects this image in HSV. Inside the mask it keeps hue and adds the second and third
     * channels of rm to saturation and value without clamping. Every pixel then goes through
     * fromHSV, which converts to RGB and rescales the whole image to 0..255.
     */
    public MultiChannelFloatImage correctHSV(MultiChannelFloatImage rm,
            MultiChannelFloatImage mask, int lc_x, int lc_y) {
        if(this.width != mask.width || this.height != mask.height) {
            System.err.println("Normal map and mask must be of same size!");
            return null;
        }
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        res.copy(this);
        float max_intensity = rm.channels[0].getMax();
        for(int i = 0; i <this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                if(mask.get(i, j)[0]!=0 ) {
                    float[] tmp = new float[3];
                    
                    float[] v2 = rm.get(i, j);

                    float[] hsv = this.get(i, j);
                    
                    float v = hsv[0]+v2[0];
                    float vv = hsv[1]+v2[1];
                    float vvv = hsv[2]+v2[2];


                    tmp = new float[]{ hsv[0], vv, vvv};
                    res.set(i, j, tmp);
                }
            }
        }
        res = res.fromHSV();
        return res;
    }

    /**
     * Returns every window that fits entirely inside the image. Patch j*newWidth + i has its
     * top-left corner at (i,j), so its centre is (i + winHalfWidth, j + winHalfHeight). A 5 by 5
     * image with half sizes 1 yields 9 patches of 3 by 3.
     */
    public MultiChannelFloatImage[] extractPatches(int winHalfWidth, int winHalfHeight){
        int winWidth = 2*winHalfWidth+1;
        int winHeight = 2*winHalfHeight+1;
        int newWidth = this.width-2*winHalfWidth;
        int newHeight = this.height- 2*winHalfHeight;
        int nbPatches = newWidth*newHeight;
        MultiChannelFloatImage res[]  = new MultiChannelFloatImage[nbPatches];
        for(int j = 0; j < newHeight; j++ ) {
            for(int i = 0; i < newWidth; i++ ) {
                res[j*newWidth+i] = this.getSubImage(i, j, winWidth, winHeight);
            }
        }

        return res;
    }


    public MultiChannelFloatImage computeGaborImage(
            int radius, float theta, float lamnda, float aspect_ratio, float phase,  MultiChannelFloatImage mask) {

        int halfWinSize = radius;
        int middle = radius;
        int new_width = this.width-2*halfWinSize;
        int new_height = this.height-2*halfWinSize;
        int win_size = 2*halfWinSize+1;
        // Replaced below by the convolution result, which has the full input size rather than the
        // reduced size allocated here.
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(new_width, new_height, this.nbChannels);
        float []filter = GeodesicUtils.generateGabor(win_size, win_size, theta, lamnda, aspect_ratio, phase);
        // Without a mask every pixel is filtered; with one, unmasked pixels keep their original
        // values and masked ones get the weighted mean.
        if(mask == null) {
        res = this.convolve(filter, middle, win_size, win_size, 1);
        }
        else {
            res = this.convolve(filter, middle, win_size, win_size, mask, 1);
        }
        return res;
    }

    public MultiChannelFloatImage computeGaborImage(
            int radius, float theta, float lamnda, float aspect_ratio, float phase) {
        int halfWinSize = radius;
        int middle = radius;
        int new_width = this.width-2*halfWinSize;
        int new_height = this.height-2*halfWinSize;
        int win_size = 2*halfWinSize+1;
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(new_width, new_height, this.nbChannels);
        float []filter = GeodesicUtils.generateGabor(win_size, win_size, theta, lamnda, aspect_ratio, phase);

        res = this.convolve(filter, middle, win_size, win_size, 1);
        
        return res;
    }

    /**
     * For each pixel at least radius from the border, pairs each ring pixel with the one opposite
     * it, sums |(a - c) * (b - c)| over the 4*radius pairs and divides by 4*radius. With centre 10
     * and a pair of 12 and 7 the term is |2 * -3| = 6. The output is 2*radius smaller in each
     * direction, with pixel (i,j) stored at (i-radius, j-radius).
     */
    public MultiChannelFloatImage computeSACImage(int radius) {
        int halfWinSize = radius;
        int new_width = this.width-2*halfWinSize;
        int new_height = this.height-2*halfWinSize;
        int win_size = 2*halfWinSize+1;
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(new_width, new_height, this.nbChannels);
        for(int j = halfWinSize; j < new_height+halfWinSize ; j++) {
            for(int i = halfWinSize; i < new_width+halfWinSize; i++) {
                int k =0;
                float[] currentPix = this.get(i, j);
                float[] sum = new float[this.nbChannels];
                for(k = 0; k < this.nbChannels; k++) {
                    sum[k] = 0;
                }
                float[][] neighbours =
                        this.getNeighbours(i, j, radius);
                int halfNeighbours = neighbours.length/2;

                for(k = 0; k < halfNeighbours; k++) {
                    for(int c =0; c < this.nbChannels; c++) {
                    sum[c] += Math.abs((neighbours[k][c]-currentPix[c])*(neighbours[k+halfNeighbours][c]-currentPix[c]));
                    }
                }
                for(k = 0; k < this.nbChannels; k ++)
                {
                    sum[k]   /= halfNeighbours;
                }
                res.set(i-halfWinSize, j-halfWinSize, sum);


            }
        }

        return res;
    }

    /**
     * Returns the input followed by its successive right rotations by one place, n arrays for
     * length n: [T,F,F] gives [T,F,F], [F,T,F] and [F,F,T]. Each entry is a separate copy.
     */
    private static Vector<boolean[]> generateBitRotations(boolean[] input)
    {
        Vector<boolean[]> res = new Vector<boolean[]>();
        boolean[] tmp = Arrays.copyOf(input, input.length);
        int count = tmp.length;
        res.add(Arrays.copyOf(tmp,tmp.length));
        while(count>1)
        {
            boolean last = tmp[tmp.length-1];
            for(int i = tmp.length-1; i>0; i--)
            {
                tmp[i] = tmp[i-1];
            }
            tmp[0] = last;
            res.add(Arrays.copyOf(tmp, tmp.length));
            count--;
        }
        return res;
    }

    /**
     * Enumerates all 2^n patterns with the most significant bit at index 0 and keeps a pattern
     * only if none of its rotations is already listed. This leaves one representative per rotation
     * class, the smallest value of each. For n = 4 the list is 0000, 0001, 0011, 0101, 0111 and
     * 1111, so 6 entries; for 8 neighbours it has 36.
     */
    public static  Vector<boolean[]> generateLBPMap(int nbNeighbours) {
        Vector<boolean[]> res = new Vector<boolean[]>();
        for(int i = 0; i < Math.pow(2, nbNeighbours); i++) {
            boolean[] ret = new boolean[nbNeighbours];
            for(int j = 0; j < nbNeighbours; j++) {
                ret[nbNeighbours-1-j] =  (1 << j & i) != 0;
            }
            Vector<boolean[]> rotations = generateBitRotations(ret);
            int k;
            for(k = 0; k < res.size(); k++){
                int j;
                for(j = 0; j < rotations.size(); j++) {
                    if(Arrays.equals(res.get(k), rotations.get(j)))
                        break;
                }
                if(j<rotations.size()){
                    break;
                }

            }
            if(k==res.size()){
                res.add(ret);
            }


        }
        return res;
    }


    /**
     * For each channel, sets bit k when neighbour k is strictly darker than the centre, so a flat
     * area gives all false. With a map the pixel value is the index of the entry matching any
     * rotation of the pattern, or map.size() if none matches. Without a map it is the plain binary
     * value with index 0 as the most significant bit: [F,T,T,F] gives 6, and with the n = 4 map
     * above it gives 2, the index of 0011. The output shrinks by 2*radius per side.
     */
    public MultiChannelFloatImage computeRILBP(int radius, int nbNeighbours, Vector<boolean[]> map) {
        int halfWinSize = radius;
        int new_width = this.width-2*halfWinSize;
        int new_height = this.height-2*halfWinSize;
        int win_size = 2*halfWinSize+1;
        MultiChannelFloatImage res =
                new MultiChannelFloatImage(new_width, new_height, this.nbChannels);
        for(int j = halfWinSize; j < new_height+halfWinSize ; j++) {
            for(int i = halfWinSize; i < new_width+halfWinSize; i++) {
                int k =0;
                float[] currentPix = this.get(i, j);
                float[][] neighbours =
                        this.getNeighbours(i, j, radius, nbNeighbours);
                float[] pix = new float[this.nbChannels];
                for(int c = 0; c < this.nbChannels; c++) {
                    boolean[]  pattern = new boolean[nbNeighbours];
                    for(k = 0; k < nbNeighbours; k++) {
                        if(neighbours[k][c]<currentPix[c])
                            pattern[k] = true;
                        else
                            pattern[k] = false;
                    }
                    if(map!=null){
                        Vector<boolean[]> rotPatterns = generateBitRotations(pattern);
                        int m;
                        for(m=0; m<map.size(); m++) {
                            int r;
                            for(r=0; r< rotPatterns.size(); r++){
                                if(Arrays.equals(rotPatterns.get(r), map.get(m)))
                                    break;
                            }
                            if(r<rotPatterns.size())
                                break;
                        }
                        pix[c] = m;
                    }
                    else {
                        float tmp = 0;
                        for(int p = 0; p < pattern.length; p++){
                            if(pattern[pattern.length-1-p]==true){
                                tmp+=(float)Math.pow(2, p);
                            }
                        }

                        pix[c] = tmp;


                    }
                }

                res.set(i-halfWinSize, j-halfWinSize, pix);
            }
        }
        return res;
    }


    /**
     * Maps min to 0 and max to nbBins-1 linearly, floors the result and clamps it. With min 0, max
     * 255 and 16 bins, 100 scales to 5.88 and goes to bin 5, and only values at max or above reach
     * bin 15. If max equals min, a value equal to min gives NaN, which the int cast turns into bin
     * 0.
     */
    public Histogram computeHistogram(float min, float max, int nbBins) {
        Histogram res = new Histogram(this.nbChannels, nbBins);
        for(int i = 0; i < this.width; i++ ) {
            for(int j = 0; j < this.height; j++) {
                for(int c = 0; c < this.nbChannels; c++) {
                    float val = this.get(i, j)[c];
                    val = (val - min)*(nbBins-1)/(max-min);
                    if(val>=nbBins){
                        val = nbBins-1;
                    }
                    if(val<0) {
                        val = 0;
                    }
                    res.incrementBin(c, (int)Math.floor(val));
                }
            }
        }
        return res;
    }

    /**
     * Adds shift to every value of every channel in place.
     */
    public void shiftImage(float shift)
    {
        for(int i = 0; i < this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                for(int c = 0; c < this.nbChannels; c++) {
                    this.channels[c].set(i, j, this.channels[c].get(i, j)+shift);
                }
            }
        }
    }
  /**
   * Maps the global minimum and maximum over all channels linearly onto [min, max] in place. With
   * a range of 10..110 and a target of 0..255, 60 becomes 127.5. The three-element vector it
   * writes passes set's check only for three-channel images.
   */
  public void rescaleIntensity(float min , float max) {
        float _min = this.getMinf();
        float _max = this.getMaxf();
        for(int i = 0; i < this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                float[] tmp = new  float[3];
                for(int c = 0; c < this.nbChannels; c++) {
                    tmp[c] = (this.get(i, j)[c]-_min)/(_max-_min);
                    tmp[c] *= (max-min);
                    tmp[c] += min;
                }
                this.set(i, j, tmp);
            }
        }
    }

  /**
   * Absolute value per channel into a new image; the vector is sized for three channels, so it
   * suits three-channel images.
   */
  public MultiChannelFloatImage absImage() {
        MultiChannelFloatImage img = new MultiChannelFloatImage(this.width, this.height, this.nbChannels);
        for(int i = 0; i < this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                float[] tmp = new  float[3];
                float[] v = this.get(i, j);
                for(int c = 0; c < this.nbChannels; c++) {
                    tmp[c] = Math.abs(v[c]);
                }
                img.set(i, j, tmp);
            }
        }
        return img;
    }

     /**
      * Finds the range only over pixels whose mask is 1 or 255 and rescales only those pixels; all
      * others keep their values.
      */
     public void rescaleIntensity(float min , float max, MultiChannelFloatImage mask) {
        float _min = Float.MAX_VALUE;
        float _max = -Float.MAX_VALUE;
        for(int i = 0; i < this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                if(mask.get(i, j)[0]==1 || mask.get(i,j)[0]==255){
                float[] tmp = this.get(i, j);
                for(int c = 0; c < this.nbChannels; c++) {
                    if(_min>tmp[c])
                        _min=tmp[c];
                    if(_max< tmp[c])
                        _max = tmp[c];
                }
            }
        }
        }
        for(int i = 0; i < this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                if(mask.get(i, j)[0]==1 || mask.get(i,j)[0]==255){
                float[] tmp = new  float[3];
                for(int c = 0; c < this.nbChannels; c++) {
                    tmp[c] = (this.get(i, j)[c]-_min)/(_max-_min);
                    tmp[c] *= (max-min);
                    tmp[c] += min;
                }
                this.set(i, j, tmp);
            }
            }
        }
    }

    /**
     * A single range over every channel, held in element 0 of min and max, maps all values into
     * [0,1] in place: with a range of -2..6, a value of 2 becomes 0.5.
     */
    public void globalNormalize() {
       float[] max = new float[this.nbChannels];
       float[] min = new float[this.nbChannels];
       for(int c = 0; c < this.nbChannels; c++) {
           max[c] = -Float.MAX_VALUE;
           min[c] = Float.MAX_VALUE;
        }
        for(int i = 0; i < this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                for(int c = 0; c < this.nbChannels; c++) {
                    if(this.get(i, j)[c] < min[0])
                        min[0] = this.get(i, j)[c];
                    if(this.get(i, j)[c] > max[0])
                        max[0] = this.get(i, j)[c];
                }
            }
        }

        for(int i = 0; i < this.width; i++) {
            for(int j = 0; j < this.height; j++) {
               for(int c = 0; c < this.nbChannels; c++) {
                    this.channels[c].set(i, j, (this.channels[c].get(i, j)-min[0])/(max[0]-min[0]));
                }
            }
        }
    }
    /**
     * The parameters shadow the fields, so the new image takes its size from them; the planes come
     * from FloatImage.getRect.
     */
    public MultiChannelFloatImage getRect(int x, int y, int width, int height) {
        MultiChannelFloatImage res = new  MultiChannelFloatImage(width, height, this.nbChannels);
        for(int i =0; i < this.nbChannels; i++) {
            res.channels[i] = channels[i].getRect(x, y, width, height);
        }
        return res;
    }

    /**
     * Writes the header and then one line per pixel, rows outer and columns inner, matching
     * readFile's x = i % width order. Each value is followed by " , ". IO errors are logged and
     * can leave a partial file.
     */
    public void writeFile(String fileName){
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(fileName));
            writer.write("w " + this.getWidth() + "\n");
            writer.write("h " + this.getHeight() + "\n");
            writer.write("c " + this.nbChannels + "\n");
            for(int j = 0; j < this.height; j++) {
                for(int i = 0; i < this.width; i++) {
                    for(int k = 0; k < nbChannels; k++) {
                        writer.write(this.channels[k].get(i, j) + " , ");
                    }
                    writer.write("\n");
                }
            }
        }
        catch(IOException e) {
            Logger.getLogger(MultiChannelFloatImage.class.getName()).log(Level.SEVERE, null, e);
        }
        finally {
            try {
                if(writer!= null)
                    writer.close();
            }
            catch( IOException e) {

            }
        }
    }

     /**
      * Writes one text line per image row, with each pixel in brackets followed by " - ".
      * readFile's one-pixel-per-line parser does not read this layout back, and IO errors are
      * dropped silently.
      */
     public void writeFileBis(String fileName){
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(fileName));
            writer.write("w " + this.getWidth() + "\n");
            writer.write("h " + this.getHeight() + "\n");
            writer.write("c " + this.nbChannels + "\n");
            for(int j = 0; j < this.height; j++) {
                for(int i = 0; i < this.width; i++) {
                    writer.write("[");
                    for(int k = 0; k < nbChannels; k++) {
                        writer.write(this.channels[k].get(i, j) + " , ");
                    }
                    writer.write("] - ");

                }
                writer.write("\n");
            }
        }
        catch(IOException e) {

        }
        finally {
            try {
                if(writer!= null)
                    writer.close();
            }
            catch( IOException e) {

            }
        }
    }


     /**
      * Creates any missing parent directory when the path has a slash after its first character.
      * Channels 0 to 2 are truncated to ints for Color, which accepts only 0 to 255. The format
      * name is the last three characters of the file name, so "out/a.png" is written as png.
      */
     public void writeRGB(String fileName){
       int last_sep = fileName.lastIndexOf("/");
       if(last_sep > 0) {
        String parent =fileName.substring(0, last_sep);
        File fparent = new File(parent);
        if(!fparent.exists()){
        fparent.mkdirs();
        }
       }
        BufferedImage im =
                new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
        float[][] pix = new float[this.channels[0].getWidth()][this.channels[0].getHeight()];

        for(int i = 0; i <this.channels[0].getWidth(); i++) {
            for(int j = 0; j < this.channels[0].getHeight(); j++) {
                 float x = this.channels[0].get(i, j);
                 float y = this.channels[1].get(i, j);
                 float z = this.channels[2].get(i, j);

                 Color c = new  Color((int)x,(int)y,(int)z);

                 im.setRGB(i, j, c.getRGB());
            }
        }
        
        String ext = fileName.substring(fileName.length()-3, fileName.length());
         try {
             ImageIO.write(im, ext, new File(fileName));
            } catch (IOException ex) {
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


     /**
      * Same as writeRGB, but only pixels whose mask is 255 or 1 are set; the rest keep the zero
      * value of a new TYPE_INT_RGB image, which is black.
      */
     public void writeRGB(String fileName, MultiChannelFloatImage mask){
         int last_sep = fileName.lastIndexOf("/");
       if(last_sep > 0) {
        String parent =fileName.substring(0, last_sep);
        File fparent = new File(parent);
        if(!fparent.exists()){
        fparent.mkdirs();
        }
       }
        BufferedImage im =
                new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
        float[][] pix = new float[this.channels[0].getWidth()][this.channels[0].getHeight()];

        for(int i = 0; i <this.channels[0].getWidth(); i++) {
            for(int j = 0; j < this.channels[0].getHeight(); j++) {
                 float x = this.channels[0].get(i, j);
                 float y = this.channels[1].get(i, j);
                 float z = this.channels[2].get(i, j);

                 Color c = new  Color((int)x,(int)y,(int)z);
                 if(mask.get(i,j)[0]==255 ||mask.get(i,j)[0]==1)
                     im.setRGB(i, j, c.getRGB());
            }
        }
        String ext = fileName.substring(fileName.length()-3, fileName.length());
         try {
             ImageIO.write(im, ext, new File(fileName));
            } catch (IOException ex) {
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

     /**
      * Stretches one channel from its own minimum and maximum to a 0..255 grey: with a range of
      * 2..6, a value of 5 gives 191. A constant channel divides zero by zero, and the int cast of
      * NaN writes black.
      */
     public void wrinteGrey(int channel, String fileName) {
        int last_sep = fileName.lastIndexOf("/");
       if(last_sep > 0) {
        String parent =fileName.substring(0, last_sep);
        File fparent = new File(parent);
        if(!fparent.exists()){
        fparent.mkdirs();
        }
       }
        BufferedImage im =
                new BufferedImage(
                this.channels[0].getWidth(), this.channels[0].getHeight(), BufferedImage.TYPE_INT_RGB);
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for(int i = 0; i < this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                if(this.channels[channel].get(i, j)<min)
                    min = this.channels[channel].get(i, j);
                if(this.channels[channel].get(i, j)>max)
                    max = this.channels[channel].get(i, j);
            }
        }
        for(int i = 0; i <this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                float tmp = (255*(this.channels[channel].get(i,j)-min)/(max-min));
                Color c = new  Color((int)tmp,(int)tmp,(int)tmp);
                im.setRGB(i, j, c.getRGB());
            }
        }
        String ext = fileName.substring(fileName.length()-3, fileName.length());
         try {
             ImageIO.write(im, ext, new File(fileName));
            } catch (IOException ex) {
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * The range comes from the whole channel, not just the masked pixels; only pixels whose mask
     * is 255 or 1 are written.
     */
    public void wrinteGrey(int channel, String fileName, MultiChannelFloatImage mask) {
        int last_sep = fileName.lastIndexOf("/");
       if(last_sep > 0) {
        String parent =fileName.substring(0, last_sep);
        File fparent = new File(parent);
        if(!fparent.exists()){
        fparent.mkdirs();
        }
       }
        BufferedImage im =
                new BufferedImage(
                this.channels[0].getWidth(), this.channels[0].getHeight(), BufferedImage.TYPE_INT_RGB);
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for(int i = 0; i < this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                if(this.channels[channel].get(i, j)<min) {
                    min = this.channels[channel].get(i, j);
                }
                if(this.channels[channel].get(i, j)>max){
                    max = this.channels[channel].get(i, j);
                }
            }
        }
        for(int i = 0; i <this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                float tmp = (255*(this.channels[channel].get(i,j)-min)/(max-min));
                Color c = new  Color((int)tmp,(int)tmp,(int)tmp);
                    if(mask.get(i, j)[0]==255 || mask.get(i,j)[0]==1)
                im.setRGB(i, j, c.getRGB());
            }
        }
        String ext = fileName.substring(fileName.length()-3, fileName.length());
         try {
             ImageIO.write(im, ext, new File(fileName));
            } catch (IOException ex) {
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

     /**
      * Normalises each channel in the range to [0,1] by its own extremes, averages them and scales
      * the mean to 0..255: values normalised to 0.5 and 1.0 give 191. Pixels are written where the
      * mask is non-zero, and the file is always written as BMP whatever its name.
      */
     public void wrinteGrey(int startChannel,int nbChannel, String fileName, MultiChannelFloatImage mask) {
        int last_sep = fileName.lastIndexOf("/");
       if(last_sep > 0) {
        String parent =fileName.substring(0, last_sep);
        File fparent = new File(parent);
        if(!fparent.exists()){
        fparent.mkdirs();
        }
       }

        BufferedImage im =
                new BufferedImage(
                this.channels[0].getWidth(), this.channels[0].getHeight(), BufferedImage.TYPE_INT_RGB);
        float[] mins = new float[nbChannel];
        float[] maxs = new float[nbChannel];
        for(int c = startChannel; c < startChannel+nbChannel; c++) {
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            for(int i = 0; i < this.width; i++) {
                for(int j = 0; j < this.height; j++) {
                    if(this.channels[c].get(i, j)<min) {
                        min = this.channels[c].get(i, j);
                    }
                    if(this.channels[c].get(i, j)>max){
                        max = this.channels[c].get(i, j);
                    }
                }
            }
            mins[c-startChannel]=min;
            maxs[c-startChannel]=max;
        }

        for(int i = 0; i <this.width; i++) {
            for(int j = 0; j < this.height; j++) {
                float tmp = 0;
                for(int c = startChannel; c < startChannel+nbChannel; c++){
                tmp += ((this.channels[c].get(i,j)-mins[c-startChannel])/(maxs[c-startChannel]-mins[c-startChannel]));
                }
                tmp = (255*tmp)/(float)nbChannel;
                Color col =  new  Color((int)tmp,(int)tmp,(int)tmp);
                if(mask.get(i, j)[0]!=0)   
                im.setRGB(i, j, col.getRGB());
            }
        }
       
        try {
            ImageIO.write(im, "bmp", new File(fileName));
        } catch (IOException ex) {
            Logger.getLogger(TangentMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
