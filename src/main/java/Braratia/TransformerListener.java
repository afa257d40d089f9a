/*
 * Declares two callbacks through which implementers receive an AWT image with a Template.
 */
package Braratia;

import java.awt.Image;

public interface TransformerListener{
  public void drawImage(Image im, Template dt, boolean gotTemplate);
  public void drawAverage(Image im, Template dt, int width, int height);
}
