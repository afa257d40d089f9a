/*
 * Provides a mutable complex number with arithmetic helpers, plus static Fourier transforms built
 * on them. The arithmetic methods each return a new Complex and leave both operands untouched, so
 * the transforms can combine values freely. ft1d is a direct O(N²) transform, while fft1d
 * recursively splits even and odd samples and then recombines the halves in place. fftNd applies
 * the 1-D fft1d along each dimension of a flattened array in turn, overwriting the input. main
 * runs a forward and then an inverse 2-D transform on random 8×8 data and prints all three grids.
 */
package Braratia;

public class Complex
{
        /**
         * Real part; the constructor stores its re argument here and its im argument in y.
         */
        public double x;
        public double y;

        /**
         * Creates a new instance Complex given the real and imaginary parts
         * @param re
         * @param im
         */
        public Complex(double re,double im)
        {
                x = re; y = im;
        }

        /**
         * Get the magnitude of the complex number
         * @return
         */
        public double magnitude()
        {
            return Math.sqrt(x*x + y*y);
        }

        /**
         * Returns the complex conjugate of the number
         * @return
         */
        public Complex conjugate()
        {
                return new Complex(x,-y);
        }

        /**
         * Get the square of the magnitude
         * @return
         */
        public double magnitudeSquared()
        {
                return x*x + y*y;
        }

        /**
         * Returns the exponential of a complex value
         * @param val
         * @return
         */
        public static Complex exp(Complex val)
        {
                // Uses e^(x+iy) = e^x(cos y + i sin y); for example exp(0, π) gives roughly (-1,
                // 0).
                double a = Math.exp(val.x);
                double s = Math.sin(val.y);
                double c = Math.cos(val.y);
                Complex ans = new Complex(a*c,a*s);
                return ans;
        }
        
        /**
         * A DFT transform
         * @param data 1D complex data array
         * @param inverse set to true for the inverse transform
         * @return the 1D transformed array
         */
        public static Complex[] ft1d(Complex [] data, boolean inverse)
        {          
            Complex [] ft = new Complex[data.length];                        
            // Forward uses sign -1, so the exponent -2·sign·π·j·i/N is positive; for N=4, i=1 and
            // j=1 the angle is π/2 and the factor is (0,1). The inverse flips the sign.
            double sign = -1;      
            if (inverse) sign =1.0;
            double repN =1.0/(double)data.length;
              // DFT
             for(int i=0;i<ft.length;i++ )
             {                         
                 Complex sum = new Complex(0,0);
                 for(int j=0;j< data.length;j++ )
                 {
                     sum = sum.add(data[j].multiply( exp(new Complex(0, -2.0*sign*Math.PI*j*i*repN))));
                 }
                 // Only the inverse is scaled by 1/N, so a forward transform followed by an
                 // inverse one returns the input.
                 if (inverse) sum = new Complex(sum.x*repN, sum.y*repN);
                 ft[i] = sum;
             }
            return ft;
        }        

	/**
	 * The Cooley-Tukey FFT Algorithm
	 */
	public static void fft1d(Complex [] data,Complex[] fft, int N, int step, int start,int out,boolean inverse)
	{
            // A single sample is its own transform; the slot shares the input object rather than
            // copying it.
            if( N == 1 )
            {
                    fft[out] = data[start];
            }
            else
            {
               // The even-indexed samples (start, start+2·step, ...) fill fft[out .. out+N/2-1]
               // and the odd ones fill the upper half; for N=4 and step 1, samples 0 and 2 go to
               // slots 0 and 1, and samples 1 and 3 go to slots 2 and 3.
               fft1d(data, fft ,N /2, 2* step, start, out,inverse);
               fft1d( data,fft,N /2, 2* step,
                            start + step,out + N /2,inverse);
            }
            double sign = -1;
            double weight = 1.0;
            if (inverse)
            {
                sign =1.0;
                weight = 1.0;
            }            
            // The butterfly combines slot k with slot k+N/2 using the twiddle e. Both new values
            // are computed from the old ones, and add and subtract return new objects, so earlier
            // leaf slots are never modified.
            for(int k = 0;k<N/2;k++ )
            {
                Complex t = fft[k+out];
                Complex e = exp(new Complex(0, -2.0*sign*Math.PI*k/N));
                if (fft[k+N/2+out]==null)
                {
                 System.out.println("Null reference fft["+(k+N/2+out) + "] : " +
                     "k = " + k + " N = " + N + " out = " + out);
                }
                fft[k+out] = t.add(e.multiply(fft[k+N/2+out]));
                fft[k+N/2+out] = t.subtract(e.multiply(fft[k+N/2+out]));
            }
	}

        public static Complex[] fft1d(Complex [] data, boolean inverse)
        {
          Complex [] fft = new Complex[data.length];
          // The halving recursion reproduces the full transform only when the length is a power of
          // two, as with the 8-point rows used by main.
          fft1d(data,fft,data.length,1,0,0,inverse);
          if(inverse ){
           // The recursive pass does not scale, so the 1/N factor for the inverse is applied here
           // afterwards.
           for(int i=0;i< data.length;i++ )
            {
                 fft[i].x /= data.length;
                 fft[i].y /= data.length; 
            }
          }
          return fft;
        }

        /**
         * An N-Dimensional DFT. Assumes input has dimensions given by dim
         * @param data
         * @param dim
         * @return
         */
        public static Complex[] fftNd(Complex [] data, int[] dim, boolean inverse)
        {
            // step is the product of the earlier dimensions, which is the stride between
            // neighbours along dimension i, and rowstep is the running product including dim[i].
            // For 8×8 input the first pass reads 8 consecutive values starting at j·8 mod 63 (0,
            // 8, ..., 56). The second pass has step 8 and rowstep 64, so the start is j·64 mod 63
            // = j and it reads a column with stride 8.
            int step =1;
            int rowstep = 1;
            for (int i=0;i<dim.length;i++)
            {
                rowstep *= dim[i];
                Complex [] tmp = new Complex[dim[i]];
                int index = 0;
                for (int j=0;j<(data.length/dim[i]);j++)
                {
                    index = ( (j*rowstep) % ( data.length-1) );
                    // counter remembers the line start so the transformed values are written back
                    // to the same positions in data.
                    int counter = index;
                    for (int k=0;k< dim[i];k++)
                    {
                        tmp[k] = (data[index]);
                       index += step;
                    }
                    tmp = fft1d(tmp,inverse);
                    for (int k=0;k< dim[i];k++)
                    {
                       data[counter] = tmp[k];
                       counter += step;
                    }
                }
                step *= dim[i];
            }
            return data;
        }
        

        public static void main(String [] args)
        {
            int [] dim = new int[2];
            
            dim[0] = 8;
            dim[1] = 8;
            
            int total = 1;
            for (int i=0;i<dim.length;i++)
            {
                total = total*dim[i];
            }

            Complex [] data = new Complex[total];
            System.out.println("Original");
            for (int i=0;i<data.length;i++)
            {
               data[i] = new Complex(Math.random(),0);
            }
			
            for (int i=0;i<dim[1];i++)
            {
                for (int j=0;j<dim[0];j++)
                {
                    int k = (j + i*dim[0]);
                    System.out.format("%.2f + i*%.2f, ", data[k].x,data[k].y);
                }
                System.out.println("");
            }
            
            Complex [] fft = fftNd(data,dim,false);
            System.out.println("FFT");
            for (int i=0;i<dim[1];i++)
            {
                for (int j=0;j<dim[0];j++)
                {
                    int k = (j + i*dim[0]);
                    System.out.format("%.2f + i*%.2f, ", fft[k].x,fft[k].y);
                }
                System.out.println("");
            }
            
            Complex [] recon = fftNd(fft,dim,true);
            System.out.println("IFFT");
            for (int i=0;i<dim[1];i++)
            {
                for (int j=0;j<dim[0];j++)
                {
                    int k = (j + i*dim[0]);
                    System.out.format("%.2f + i*%.2f, ", recon[k].x,recon[k].y);
                }
                System.out.println("");
            } 

        }

        /**
         * Multiplies this complex num by z
         * @param z
         * @return
         */
        public Complex multiply(Complex z)
        {
                double X = x * z.x - y * z.y;
                double Y = x * z.y + y * z.x;
                return new Complex(X,Y);
        }

        /**
         * Divides this complex num by z
         * @param z
         * @return
         */
        public Complex divide(Complex z)
        {
                // Dividing by the squared magnitude of z multiplies by its conjugate over |z|². A
                // zero divisor returns 0 + 0i instead of producing infinities or NaN.
                double mag = z.x * z.x + z.y * z.y;
                if (mag==0.0){
                        return new Complex(0,0);
                }
                double X = (x * z.x + y * z.y)/ mag;
                double Y = (z.x * y - x * z.y)/ mag;
                return new Complex(X,Y);
        }

        /**
         * Adds z to this & returns the result
         * @param z
         * @return
         */
        public Complex add(Complex z)
        {
                double X = x + z.x;
                double Y = y + z.y;
                return new Complex(X,Y);
        }

        /**
         * Returns a deep copy of this object
         * @return
         */
        public Complex copy()
        {
                return new Complex(x,y);
        }

        /**
         * Subtracts z from this & returns the result
         * @param z
         * @return
         */
        public Complex subtract(Complex z)
        {
                double X = x - z.x;
                double Y = y - z.y;
                return new Complex(X,Y);
        }

        /**
         * Returns the product of this with the conjugate of z
         * @param z
         * @return
         */
        public Complex dotProduct(Complex z)
        {
                // Computes this times the conjugate of z; for example (1+2i)·conj(3+4i) = 11 + 2i.
                double X = x*z.x + y*z.y;
                double Y = -x*z.y + y*z.x;
                return new Complex(X,Y);
        }
        
        public String toString()
        {
            return x +" + i " +y;
        }
}
