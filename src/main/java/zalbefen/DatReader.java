/*
 * Reads a raw sample file described by a small text header and offers separate steps for comparing
 * two signals: transforms through Complex.fft1d, averaging of complex spectra by magnitude and
 * direction, filtered subsampling, in-place normalisation, and dynamic time warping. dtw returns
 * an index path; warp uses it to move one series onto the other's positions, and unwarp spreads
 * values back by interpolation. The methods share no fields and pass only arrays between them.
 */
package zalbefen;

import Braratia.Complex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

public class DatReader {
	
	/**
	 * The header holds one token and two integers, which are skipped, then the sample count, the
	 * data file name (resolved against the header's own directory) and the bits per sample. The
	 * buffer holds samples*bits/8 bytes; bits is truncated to whole bytes when decoding.
	 */
	public double[] read(String header) throws FileNotFoundException, IOException{
		File file = new File(header).getAbsoluteFile();
		String parent = file.getParent();
		Scanner sc = new Scanner(file);
		// skip header fields
		sc.next();
		sc.nextInt();
		sc.nextInt();
		int samples = sc.nextInt();
		String dataFile = parent + File.separator + sc.next(); // data file name
		System.out.println("Data file: " + dataFile);
		int bitsPersample = sc.nextInt(); // bits per sample
		sc.close();
		FileInputStream fis = new FileInputStream(new File(dataFile));
		byte[] buffer = new byte[samples*bitsPersample/8];
		try{
			fis.read(buffer);
		}finally{
			fis.close();
		}
		double[] data = new double[samples];
		int bytes = bitsPersample/8;
		// The lower bytes are masked to unsigned but the highest keeps its sign through the shift,
		// so the 16-bit byte pair 0xFF, 0xFF gives -1, not 65535, and the 8-bit byte 0xFF gives -1.
		for(int i = 0; i < samples; i++){
			// little-endian sample of the header's width
			int value = buffer[i*bytes + bytes - 1];
			// Example, 16-bit bytes 0x34, 0x12: value starts at 0x12 and becomes (0x12<<8) + 0x34
			// = 4660.
			for(int k = bytes - 2; k >= 0; k--)
				value = (value << 8) + (buffer[i*bytes + k] & 0xFF);
			data[i] = value;
		}
		return data;
	}
	
	public Complex[] fft(double[] data){
		Complex[] signal = new Complex[data.length];
		for(int i = 0; i < data.length; i++){
			signal[i] = new Complex(data[i], 0);
		}
		Complex[] fft = Complex.fft1d(signal, false);
		return fft;
	}
	
	public double[] invFft(Complex[] fft){
		double[] data = new double[fft.length];
		Complex[] signal = Complex.fft1d(fft, true);
		for(int i = 0; i < data.length; i++){
			data[i] = signal[i].x;
		}
		return data;
	}
	
	/**
	 * At each index the result takes the mean of the two magnitudes and the direction of the mean
	 * unit direction. Example: a=(2,0), b=(0,4) gives magnitude 3; directions (1,0) and (0,1)
	 * average to (0.5,0.5), of length 0.707, so the result is about (2.12,2.12). b must be at
	 * least as long as a.
	 */
	public Complex[] averageGeodesic(Complex[] a, Complex[] b){
		Complex[] average = new Complex[a.length];
		for(int i = 0; i < a.length; i++){
			double amag = a[i].magnitude();
			double bmag = b[i].magnitude();
			double mag = 0.5*(amag + bmag);
			a[i].dotProduct(b[i]);
			// normalise to unit directions
			double ax = amag > 0 ? a[i].x/amag : a[i].x;
			double ay = amag > 0 ? a[i].y/amag : a[i].y;
			double bx = bmag > 0 ? b[i].x/bmag : b[i].x;
			double by = bmag > 0 ? b[i].y/bmag : b[i].y;
			
			// average the directions
			ax = 0.5*(ax + bx);
			ay = 0.5*(ay + by);
			
			double avmag = Math.sqrt(ax*ax + ay*ay);
			// Opposite directions cancel to zero length and leave no direction, so the plain
			// component mean is used instead; (1,0) and (-1,0) give (0,0).
			if(avmag == 0){
				average[i] = new Complex(0.5*(a[i].x + b[i].x), 0.5*(a[i].y + b[i].y));
			}else{
				average[i] = new Complex(ax*mag/avmag, ay*mag/avmag);
			}
			System.out.println(a[i] + " + " + b[i] + " = " + average[i]);
			System.out.println(amag + " + " + bmag + " = " + mag);
		}
		return average;
	}
	
	/**
	 * Applies the same rule over N spectra: mean magnitude, mean unit direction rescaled to that
	 * magnitude, and the plain mean as fallback. The list must be non-empty, and the first array
	 * sets the length.
	 */
	public Complex[] averageGeodesic(ArrayList<Complex[]> signals){
		Complex[] average = new Complex[signals.get(0).length];
		Complex[] mean = new Complex[signals.get(0).length];
		double[] mags = new double[average.length];
		for(int i = 0; i < average.length; i++){
			average[i] = new Complex(0, 0);
			mean[i] = new Complex(0, 0);
		}
		int N = signals.size();
		for(Complex[] a : signals){
			for(int i = 0; i < a.length; i++){
				double amag = a[i].magnitude();
				mags[i] += amag/N;
				
				double ax, ay;
				if(amag > 0){
					ax = a[i].x/amag;
					ay = a[i].y/amag;
				}else{
					ax = a[i].x;
					ay = a[i].y;
				}
				

				// Every term is already divided by N, so after the loop average holds the mean
				// direction, mags the mean magnitude and mean the component mean.
				average[i].x += ax/N;
				average[i].y += ay/N;
				
				mean[i].x += a[i].x/N;
				mean[i].y += a[i].y/N;
				
			}
		}
		for(int i = 0; i < average.length; i++){
			double avmag = average[i].magnitude();
			if(avmag == 0){
				average[i] = mean[i]; 
			}else{
				average[i].x *= mags[i]/avmag;
				average[i].y *= mags[i]/avmag;
			}
		}
		return average;
	}
	
	/**
	 * Output i is the filter's weighted sum centred on d[i*step], with the centre tap at
	 * filter.length/2. Out-of-range indices are mirrored once: a negative index by its absolute
	 * value (-1 reads d[1]), and an index past the end as 2*len-k-1 (len 10, k 11 reads d[8]).
	 */
	public double[] subsample(double[] d, int step, int size, double[] filter){
		double[] data = new double[size];
		int m = filter.length/2;
		for(int i = 0; i < size; i++){
			double sum = 0;
			for(int j = 0; j < filter.length; j++){
				int k = Math.abs(i*step - m + j);
				if(k >= d.length) k = 2*d.length - k - 1;
				
				sum += filter[j]*d[k];
			}
			data[i] = sum;
		}
		return data;
	}
	
	/**
	 * Variance is the mean of squares minus the squared mean; rounding can push it slightly below
	 * zero, hence the abs.
	 */
	public static void preprocess(double[] data){
		double mean = 0;
		double sd = 0;
		for(int i = 0; i < data.length; i++){
			mean += data[i];
			sd += data[i]*data[i];
		}
		mean /= data.length;
		sd /= data.length;
		sd -= mean*mean;
		if(sd < 0){
			System.out.println("sd < 0!");
			sd = Math.abs(sd);
		}
		sd = Math.sqrt(sd);
		for(int i = 0; i < data.length; i++){
			data[i] -= mean;
			data[i] /= sd;
		}
	}
	
	/**
	 * The sine is zero at both ends, so the first and last values are skipped. For n=5, x=2
	 * divides by 1 and stays the same, while x=1 grows by about 1.41.
	 */
	public static void postprocess(double[] data){
		// scale the interior values up by a sine window
		for(int x = 1; x < data.length - 1; x++){
			data[x] /= Math.sin(x*Math.PI/(data.length-1));
		}
	}
	
	/**
	 * Simple dynamic time warping algorithm. Does NOT ensure the warp will preserve
	 * significant features in the sound.
	 * 
	 * @return X and Y coordinates of solution curve
	 */
	public ArrayList<int[]> dtw(double[] data1, double[] data2){
		// mat holds the least summed squared difference needed to reach (i,j). xcoords and ycoords
		// hold the predecessor cell on that path, with -1 marking the start.
		double[][] mat = new double[data1.length][data2.length];
		int[][] xcoords = new int[data1.length][data2.length];
		int[][] ycoords = new int[data1.length][data2.length];
		for(int i = 0; i < data1.length; i++){
			for(int j = 0; j < data2.length; j++){
				mat[i][j] = Double.MAX_VALUE;
			}
		}
		
		mat[0][0] = 0;
		for(int i = 0; i < data1.length; i++){
			for(int j = 0; j < data2.length; j++){
				double cost = data1[i] - data2[j];
				cost *= cost;
				if(i == 0){
					if(j == 0){
						mat[i][j] = cost;
						xcoords[i][j] = -1;
						ycoords[i][j] = -1;
					}else{
						mat[i][j] = cost + mat[i][j-1];
						xcoords[i][j] = i;
						ycoords[i][j] = j-1;
					}
				}else if(j == 0){
					mat[i][j] = cost + mat[i-1][j];
					xcoords[i][j] = i-1;
					ycoords[i][j] = j;
				}else{
					// A later candidate replaces the current one only when strictly smaller, so
					// ties favour (i-1,j), then the diagonal, then (i,j-1).
					int I = i-1, J = j;
					double min = mat[I][J];
					if(mat[i-1][j-1] < min){
						min = mat[i-1][j-1];
						I = i-1;
						J = j-1;
					}
					if(mat[i][j-1] < min){
						min = mat[i][j-1];
						I = i;
						J = j-1;
					}
					mat[i][j] = cost + min;
					xcoords[i][j] = I;
					ycoords[i][j] = J;
				}
			}
		}
		int I = data1.length-1, J = data2.length-1;
		int length = 0;
		// calculate the length of the path, to make 1-d arrays to hold it in
		int i, j;
		// Walks predecessors back from the last cell to the -1 marker and counts cells with both
		// ends included; a 2x2 diagonal path gives 2.
		while(I >= 0 && J >= 0){
			i = xcoords[I][J];
			j = ycoords[I][J];
			length++;
			I = i;
			J = j;
		}
		// build the final curve
		int[] xsteps = new int[length];
		int[] ysteps = new int[length];
		I = data1.length-1;
		J = data2.length-1;
		int k = length-1;
		xsteps[k] = I;
		ysteps[k] = J;
		while(k > 0){
			i = xcoords[I][J];
			j = ycoords[I][J];
			xsteps[--k] = i;
			ysteps[k] = j;
			
			I = i;
			J = j;
		}
		// return the solution curve
		ArrayList<int[]> coords = new ArrayList<int[]>();
		coords.add(xsteps);
		coords.add(ysteps);
		return coords;
	}
	
	/**
	 * Warps the signal to have the shape from target
	 * Magnitudes may become unequal if signal and target do not have the same
	 * length!
	 */
	public static ArrayList<double[]> warp(double[] signal, double[] target, ArrayList<int[]> coords){
		// For each target index x, result averages the signal values at every y the path pairs
		// with x, and locations averages those y values, giving a fractional source position.
		// Pairs outside either array are printed and skipped.
		double[] result = new double[target.length];
		double[] count = new double[target.length];
		double[] locations = new double[target.length];
		// this takes the average of all values that map to a certain point, which
		// deforms the signal in a non-ideal manner
		for(int i = 0; i < coords.get(0).length; i++){
			int x = coords.get(0)[i];
			int y = coords.get(1)[i];
			if(x >= 0 && x < result.length && y >= 0 && y < signal.length){
				result[x] += signal[y];
				locations[x] += y;
				
				count[x]++;
			}else{
				System.out.println("Error: x = " + x + ", y = " + y);
			}
		}
		for(int i = 0; i < result.length; i++){
			result[i] /= count[i];
			locations[i] /= count[i]; 
		}
		ArrayList<double[]> res = new ArrayList<double[]>();
		res.add(result);
		res.add(locations);
		return res;
	}
	
	/**
	 * Linearly interpolates between neighbouring values onto the integer positions between their
	 * locations. Example: locations 2.0 and 4.0 with values 1 and 3 give result[2..4] = 1, 2, 3.
	 * Locations must not decrease and must lie within the signal length.
	 */
	public static double[] unwarp(double[] signal, double[] locations){
		double[] result = new double[signal.length];
		for(int i = 0; i < signal.length-1; i++){
			System.out.println(i + " signal: " + signal[i] + " to " + signal[i+1] + ", " + 
								locations[i] + " to " + locations[i+1]);
			for(int j = (int) locations[i]; j <= locations[i+1]; j++){
				result[j] = (signal[i]*(locations[i+1]-j) + signal[i+1]*(j-locations[i]))/
						(locations[i+1] - locations[i]);
			}
		}
		return result;
	}
	
	public static void main(String[] args) throws IOException{
		
		DatReader dr = new DatReader();
		double[] data = dr.read(args[0]);
		double[] data2 = dr.read(args[1]);
		Complex[] fft = dr.fft(data);
		Complex[] fft2 = dr.fft(data2);
		dr.averageGeodesic(fft, fft2);
		dr.invFft(fft);
		
	}
}
