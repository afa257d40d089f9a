/*
 * Carries a pixel position and, when built with four arguments, empty lists for neighbour values
 * and coordinates; the two-argument constructor leaves those lists null.
 */
package Geodesic;

import java.util.Vector;

class Pixel {
  public int x, y;
  public int nbNeighbours;
  public Vector<float[]> knownNeighbourHood;
  public Vector<int[]> knownNeighbours;
  public int winSize;
  public int nbChannels;

  public Pixel(int x, int y, int winSize, int nbChannels)
  {
    this.x = x;
    this.y = y;
    this.nbNeighbours=0;
    this.knownNeighbourHood = new Vector<float[]>();
    knownNeighbours = new Vector<int[]>();
    this.nbChannels=nbChannels;
    this.winSize = winSize;
  }
  
  public Pixel(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  
}
