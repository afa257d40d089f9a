/*
 * Holds a linear pyramid model: a mean pyramid, component pyramids and normalised weights, all
 * loaded from a text list by read. reconstruct adds weighted components to a copy of the mean.
 * analyse takes dot products of a pyramid's difference from the mean with each component, and
 * analyseMasked solves a masked system for the coefficients instead. read must run before the
 * others.
 */
package Braratia;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;

public class PCW {
    Pyramid average = null;
    ArrayList<Pyramid> components = new ArrayList<Pyramid>(); 
    /**
     * weights has an entry for every listed component, including those beyond maxComp, while
     * components holds only the loaded pyramids.
     */
    double [] weights = null;
    double totalWeight;

    public int getCount(){
        return components.size();
    }
	public Pyramid getAverage() {
		return average;
	}
    public Pyramid getComponent(int i){
        return components.get(i);
    }
    /**
     * The list holds a count, the mean's file name, then a weight and file name for each
     * component; names resolve against the list file's directory. Only the first maxComp
     * components are loaded, or all when maxComp is negative. The remaining entries still have
     * their weights read and names skipped, so the total covers every entry. An exception is
     * printed and leaves the fields partly set.
     */
    public void read(String filename,int maxComp){
        
        try(FileReader fr = new FileReader(filename)){
            StreamTokenizer st = new StreamTokenizer(fr);
            st.eolIsSignificant(false);
            st.parseNumbers();
            File f = new File(filename).getAbsoluteFile();
            String directory = f.getParent();
            String separator = File.separator;
            st.nextToken();
            int count = (int)st.nval;
            if(maxComp<0)
        		maxComp=count;
            st.nextToken();
            average = new Pyramid();
            average.read(directory+separator+st.sval);
            weights =new double[count];
            totalWeight=0;
            components = new ArrayList<Pyramid>();
            int i;
            for(i=0;i<count&&(i<maxComp);i++){
                weights[i] = PCA.readDouble(st);
				totalWeight+=weights[i];
                st.nextToken();
                Pyramid pyr = new Pyramid();
                pyr.read(directory+separator+st.sval);
                components.add(pyr);
            }
            for(;i<count;i++){
                weights[i] = PCA.readDouble(st);
				totalWeight+=weights[i];
                st.nextToken();
            }
            // Weights 2, 1, 1 become 0.5, 0.25, 0.25; a zero total would make them NaN or
            // infinite.
            for(i=0;i<count;i++){
            	weights[i]/=totalWeight;
            }
        }catch(Exception e){
            System.out.println(e);
        }
    }

    /**
     * Returns the mean plus w[i] times component i summed over i, or null when w's length differs
     * from the number of loaded components.
     */
    public Pyramid reconstruct(double[] w){
    	if(w.length!=components.size())return null;
    	Pyramid pyr=new Pyramid();
    	pyr.copy(average, false);
    	for(int i=0;i<w.length;i++){
    		Pyramid comp=components.get(i);
    		pyr.addWeighted(comp, (float)w[i]);
    	}
    	return pyr;
    }
    public Pyramid reconstruct(float[] w){
    	if(w.length!=components.size())return null;
    	Pyramid pyr=new Pyramid();
    	pyr.copy(average, false);
    	for(int i=0;i<w.length;i++){
    		Pyramid comp=components.get(i);
    		pyr.addWeighted(comp, w[i]);
    	}
    	return pyr;
    }

	/**
	 * Each coefficient is the dot product of the mean-removed pyramid with one component.
	 */
	public double[] analyse(Pyramid pyr) {
		Pyramid diff=new Pyramid();
		diff.copy(pyr);
		diff.addWeighted(average, -1);
		double[] params=new double[components.size()];
		for(int i=0;i<params.length;i++){
			params[i]=diff.dotProduct(components.get(i));
		}
		return params;
	}
	/**
	 * Builds the matrix of masked dot products between every pair of components, filled
	 * symmetrically from k >= j only. It also builds the masked dot product of each component with
	 * the mean-removed pyramid. The system is then solved through svdcmp and svbksb, with 0.0001
	 * passed to svbksb.
	 */
	public double[] analyseMasked(Pyramid pyr, FloatImage mask) {
		Pyramid diff=new Pyramid();
		diff.copy(pyr);
		diff.addWeighted(average, -1);
		
		BigMat Umat=new BigMat(this.getCount(),this.getCount());
		double[] grad=new double[this.getCount()];
		double dp;

		for(int j=0;j<this.getCount();j++){
			dp= 0;
			dp+=this.components.get(j).dotProduct(diff,mask);
			grad[j]=dp;
			for(int k=j;k<this.getCount();k++){
				dp= 0;
				dp+=this.components.get(j).dotProduct(components.get(k),mask);
				Umat.put(j,k,dp);
				Umat.put(k,j,dp);
			}
		}
		


		BigMat Vmat=new BigMat(this.getCount(),this.getCount());
		double[] w=new double[this.getCount()];
		Umat.svdcmp(Vmat,w);

		double [] updates=new double[this.getCount()];


		Umat.svbksb(w,Vmat,grad,updates,0.0001);
		
		// params starts at zero, so each result is the update.
		double[] params=new double[components.size()];
		for(int j=0;j<this.getCount();j++){
			params[j]+=updates[j];
		}
		
		return params;
		
 }

	
	/**
	 * Demo that reconstructs a pyramid from three components with weights {0, -1000, 0}. It
	 * decomposes a PPM image's luminance with the filters below, adapts it toward that pyramid and
	 * collapses it. The JPEG it writes uses the original U and V. If fewer than three components
	 * load, reconstruct returns null and magPyr.levels throws.
	 */
	public static void main(String[] args) {
		PCW pcw=new PCW();
		pcw.read("PCW\\all.pcw", 3);
		float[] w={0,-1000,0};
		
		Pyramid magPyr=pcw.reconstruct(w);
        Image img = Pyramid.readPPM("av_all_texture.ppm");
        
        FloatImage Y=new FloatImage();
        FloatImage U=new FloatImage();
        FloatImage V=new FloatImage();
        FloatImage.convertImageYUV(img,Y,U,V,null);
        Pyramid pyr=new Pyramid();
        
        float[] hvals={1/16f, 4/16f, 6/16f, 4/16f, 1/16f};
        Filter H1=new Filter(2,hvals);
        float[] gvals={1/16f, -4/16f, 6/16f, -4/16f, 1/16f};
        Filter G=new Filter(2,gvals);
        float[] l1vals={1/16f, 8/16f, 22/16f, 8/16f, 1/16f};
        Filter L1=new Filter(2,l1vals);
        float[] l2vals={1/16f, 8/16f, 27/16f, 48/16f, 27/16f, 8/16f, 1/16f};
        Filter L2=new Filter(3,l2vals);
        float[] k1vals={-1/128f, -1/32f, 1/32f, 9/32f, 93/64f, 9/32f, 1/32f, -1/32f, -1/128f}; 
        Filter K1=new Filter(4,k1vals);
        float[] k2vals={-1/128f, -1/32f, -1/128f, 1/8f, 17/64f, 21/16f, 17/64f, 1/8f, -1/128f, -1/32f, -1/128f}; 
        Filter K2=new Filter(5,k2vals);
        float[] h2vals={-1/8f, -1/8f, 5/8f, 10/8f, 5/8f, -1/8f, -1/8f}; 
        Filter H2=new Filter(3,h2vals);
        
        pyr.setImage(Y);
        pyr.build_pyramid(H1,G,magPyr.levels);
	    pyr.adaptAverage(magPyr, false);
        pyr.collapse_pyramid(H2,L1,K1,L2,K2,-1);

        Image bimg = FloatImage.convertToImageYUV(pyr.smooth,U,V); 
		try (FileOutputStream out = new FileOutputStream("output3.jpg")) {
			ImageToJpeg.writeJpeg(bimg,out,img.getWidth(null),img.getHeight(null));
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	
}
