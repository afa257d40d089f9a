/*
 * Stores a channels-by-bins table of float counts, zero-filled at construction, which callers fill
 * through setBin or incrementBin and can widen with append.
 */
package Geodesic;

public class Histogram {
    
    int nbChannels;
    int nbBins;
    float bins[][];

    public Histogram(int nbChannels, int nbBins) {
        this.nbChannels = nbChannels;
        this.nbBins = nbBins;
        bins = new float[nbChannels][nbBins];
        for(int i=0;i<nbChannels;i++)
            for(int j=0;j<nbBins;j++)
                bins[i][j]=0;
    }
    
    /**
     * Takes the bin before the channel, the reverse of incrementBin's argument order.
     */
    public void setBin(int bin, int channel, float val) {
        bins[channel][bin] = val;
    }
    
    public void incrementBin(int channel,int bin) {
        bins[channel][bin] ++;
    }
    
    // In place append
    // Appends h to current histogram
    public void append(Histogram h) {
        float tmp[][] = bins;
        // Each channel's new row holds its old bins followed by h's, so 3 bins plus h's 2 give 5,
        // with h's first bin at index 3; h needs at least this many channels.
        bins = new float[nbChannels][nbBins + h.nbBins];
        int j;
        for(int c=0;c<nbChannels;c++) {
            j = 0;
            for(int i=0;i<nbBins;i++)
                bins[c][j++] = tmp[c][i];
            for(int i=0;i<h.nbBins;i++)
                bins[c][j++] = h.bins[c][i];
        }
        nbBins += h.nbBins;
    }
    
     
}
