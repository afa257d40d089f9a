/*
 * Clusters the rows of a float matrix with Weka's SimpleKMeans and returns, for each row, the
 * index of its cluster. Both runKmeans overloads turn every row into a DenseInstance over one
 * numeric attribute per column of data[0], ask for nbCentres clusters through the -N option and
 * allow up to 1000 iterations; the second overload also copies the centroids into an array the
 * caller supplies.
 */
package Geodesic;

import weka.clusterers.SimpleKMeans;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ArffSaver;

public class Weka {

    /*
     * run kmeans, using Weka library (weka.clusterers.SimpleKMeans class)
     * @param data observations as data[obs][dimension]
     * @param nbCentres the number of clusters requested
     */
    public static int[] runKmeans(float[][] data,int nbCentres){


	int[] res=null;

	String[] opts = new String[2];
	opts[0]="-N";
	opts[1]=""+nbCentres;
	SimpleKMeans km=new SimpleKMeans();

	try{
	    km.setOptions(opts);
	    // getAssignments only works when instance order is kept, and that order is what makes
	    // res[i] the cluster of data[i].
	    km.setPreserveInstancesOrder(true);
	    km.setMaxIterations(1000);

        // one numeric attribute per dimension
	    FastVector attrs=new FastVector();
	    // An empty data array fails here inside the try, so the stack trace is printed and null is
	    // returned.
	    for(int i=0;i<data[0].length;i++)
            attrs.addElement(new Attribute("a_"+i));

            Instances inss=new Instances("", attrs, data.length);

	    for(int i=0;i<data.length;i++){
		DenseInstance instance=new DenseInstance(data[i].length);
		for (int j=0;j<instance.numAttributes();j++){
		    instance.setValue(j, data[i][j]);
		}
		inss.add(instance);
	    }

	    ArffSaver saver=new ArffSaver();

	    km.buildClusterer(inss);

	    res=km.getAssignments();
	    km.getClusterCentroids();

	    //print non-zero assignments
	    for(int i=0;i<res.length;i++){
		// Prints row index and cluster for each row not placed in cluster 0.
		if(res[i]!=0)
		    System.out.println(i+" , "+res[i]);
            }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return res;
    }


    public static int[] runKmeans(float[][] data,int nbCentres,float[][] centres){


	int[] res=null;

	String[] opts = new String[2];
	opts[0]="-N";
	opts[1]=""+nbCentres;
	SimpleKMeans km=new SimpleKMeans();

	try{
	    km.setOptions(opts);
	    km.setPreserveInstancesOrder(true);
	    km.setMaxIterations(1000);

        // one numeric attribute per dimension
	    FastVector attrs=new FastVector();
	    for(int i=0;i<data[0].length;i++)
            attrs.addElement(new Attribute("a_"+i));

            Instances inss=new Instances("", attrs, data.length);

	    for(int i=0;i<data.length;i++){
		DenseInstance instance=new DenseInstance(data[i].length);
		for (int j=0;j<instance.numAttributes();j++){
		    instance.setValue(j, data[i][j]);
		}
		inss.add(instance);
	    }

	    ArffSaver saver=new ArffSaver();

	    km.buildClusterer(inss);

	    res=km.getAssignments();

            Instances centroids=km.getClusterCentroids();
			

            // copy the cluster centroids out
            for (int i=0;i<centroids.numInstances();i++){
            	Instance i1 = centroids.instance(i);
            	for(int j=0;j<i1.numValues();j++){
            		// centres needs a row per centroid and a column per attribute; row i receives
            		// centroid i's coordinates.
            		centres[i][j]=(float) i1.value(j);
            	}
            	        
            }

	} catch (Exception e) {
	    e.printStackTrace();
	    // Any failure, even one after the assignments were read, makes this overload return null.
	    res=null;
	}

	return res;
    }

}
