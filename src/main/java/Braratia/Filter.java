package Braratia;

/** A one-dimensional filter kernel: data holds 2m+1 taps, centred on data[m]. */
public class Filter {
   public float[] data;
   public int m;

   public Filter(){
   }
   public Filter(int m, float[] data){
      this.m = m;
      this.data = data;
   }
}
