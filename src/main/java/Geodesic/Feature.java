package Geodesic;

/**
 * Space-dependent feature map
 * Each channel of the image is described by a histogram off the form:
 *  c1         c2        c3
 *  _________  _________ __________
 * |____|____|____|____|____|_____|
 * b1   b2   b3   b4   b5   b6
 *
 */
public class Feature {
  int nbChannels;
  int nbBins;
  float[][] bins;
  
  /**
   * Initialize a histogram for each channel of the image
   * @param nbChannels	Number of channels
   * @param nbBins		Number of bins of the histogram
   */
  public Feature(int nbChannels, int nbBins)
  {
    this.nbChannels = nbChannels;
    this.nbBins = nbBins;
    this.bins = new float[nbChannels][nbBins];
    for(int i=0;i<nbChannels;i++){
      for(int j=0;j<nbBins;j++){
        this.bins[i][j] = 0.0f;
      }
    }
  }
  
  /**
   * The arguments are bin then channel, the reverse of the array's index order.
   */
  public void setBin(int bin, int channel, float val)
  {
       this.bins[channel][bin] = val;
  }
  
  /**
   * Append a histogram to this one along each channel (concatenate both feature maps)
   * @param h	A feature with same channels and nb of bins
   */
  public void append(Feature h){
    float[][] tmp = this.bins;
    this.bins = new float[this.nbChannels][this.nbBins + h.nbBins];
    for(int c=0;c<this.nbChannels;c++){
        int j=0;
      for(int i=0;i<this.nbBins;i++){
            this.bins[c][j++] = tmp[c][i];
        }
        for(int i=0;i<h.nbBins;i++){
            this.bins[c][j++] = h.bins[c][i];
        }
    }
    this.nbBins += h.nbBins;
  }
  
}
