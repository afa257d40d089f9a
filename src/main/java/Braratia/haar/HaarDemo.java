/*
 * Loads the image named on the command line, shows it in a window and, on a background thread,
 * runs a face cascade over the whole image and then two eye cascades inside the detected face
 * rectangles. The window is registered as the cascade's listener, so rectangles reported during a
 * search are stored in shared lists and redrawn by paint on the event thread. Faces are outlined
 * in red, eyes in blue, and live feature rectangles in green. The constructor must receive four
 * arguments; it stores the three cascade file names before starting the thread that reads them.
 */
package Braratia.haar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/**
 * Implements CascadeListener so the cascade can report the feature rectangles it is testing and
 * the current search window; each callback only records state or requests a repaint.
 */
public class HaarDemo extends JFrame implements CascadeListener, Runnable {
	public static final long serialVersionUID = 109077129;
	
  /**
   * Static so getOrig can hand it out; set once by the constructor, then searched by run and drawn
   * by paint.
   */
  private static BufferedImg img;

  /**
   * Target file for toFile; while it is null, toFile returns without writing.
   */
  private static String outFile;

  private static final double scalingFraction = 1.01;

  /**
   * Guarded by its own monitor because listener callbacks may add to it during a search while
   * paint reads it on the event thread.
   */
  ArrayList<Rect> currentRects = new ArrayList<Rect>();

  ArrayList<Rect> tiltedRects = new ArrayList<Rect>();

  Rect searchRect;

  /**
   * Wrapped with Collections.synchronizedList so detections can be appended while paint iterates
   * the list.
   */
  List<Face> facesFound;

  List<Face> rightEyesFound;
  
  List<Face> leftEyesFound;

  HaarReader haar;

  HaarReader eyeHaar;
  
  String haarData; 
  
  String leftEyeHaarData;
  
  String rightEyeHaarData;

  public static void main(String[] args) {
    new HaarDemo(args);
  }

  public void addRect(int x, int y, int w, int h, double weight) {
    Rect r = new Rect(x, y, w, h, weight);
    synchronized (currentRects) {
      currentRects.add(r);
    }
  }

  public void addTiltedRect(int x, int y, int w, int h, double weight) {
    Rect r = new Rect(x, y, w, h, weight);
    synchronized (tiltedRects) {
      tiltedRects.add(r);
    }
  }

  /**
   * Called by run after each search phase so leftover feature rectangles stop being drawn.
   */
  public void clearRects() {
    synchronized (currentRects) {
      currentRects.clear();
    }
    synchronized (tiltedRects) {
      tiltedRects.clear();
    }
  }

  public void drawRects() {
      repaint();
  }

  public void setSearchRect(int x, int y, int w, int h) {
    searchRect = new Rect(x, y, w, h);
  }

  public HaarDemo(String[] args) {
    if (args.length != 4) {
      System.out.println("Usage: java HaarDemo <image> <face_haar> <left_eye_haar> <right_eye_haar>");
      System.exit(0);
    }

    try {
      File file = new File(args[0]);
      // A missing path or a directory is turned into an IOException, so it gets the same "Could
      // not open file" error as a failed read.
      if (!file.isFile())
      	throw new IOException();
      System.out.println("Reading image " + args[0]);
      BufferedImage bimg = ImageIO.read(file);
      // ImageIO.read returns null when no installed reader recognises the format; the check below
      // turns that into an "Invalid image file" error.
      img = bimg == null ? null : new BufferedImg(bimg);
    } catch (IOException e) {
      throw new RuntimeException("Could not open file: " + args[0]);
    }

    if (img == null) {
      throw new RuntimeException("Invalid image file: " + args[0]);
    }

    // The lists must exist before setVisible, because paint iterates them as soon as the window is
    // first drawn.
    facesFound = Collections.synchronizedList(new ArrayList<Face>());
    leftEyesFound = Collections.synchronizedList(new ArrayList<Face>());
    rightEyesFound = Collections.synchronizedList(new ArrayList<Face>());
    setSize(img.getWidth(), 50 + img.getHeight());
    setVisible(true);
    System.out.println("width = " + img.getWidth() + ", height = "
        + img.getHeight());
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    haarData = args[1];
    leftEyeHaarData = args[2];
    rightEyeHaarData = args[3];
    
    // The search runs off the constructor's thread so the window can repaint while features are
    // reported; run() reads the three file names stored just above.
    Thread t = new Thread(this);
    t.start();

  }

  public void run() {
    run(haarData, leftEyeHaarData, rightEyeHaarData);
  }
  
  public void run(String haarData, String leftEyeHaarData, String rightEyeHaarData) {
    try {
      HaarCascade testCascade = new HaarCascade(img);
      testCascade.setCascadeListener(this);

      System.out.println("Reading haar data " + haarData);
      haar = new HaarReader(haarData,false);

      // facesFound is both passed in and replaced by the returned list, and the search covers the
      // whole image from (0,0).
      facesFound = testCascade.doCascade(haar, scalingFraction, 0.2, 3.0, 7.0,
          facesFound, 0, 0, img.getWidth(this),
          img.getHeight(this), false, true);
      System.out.println(facesFound.size() + " faces were found.");

      // Only the first face, if any, is passed to EyeFinder; the object it creates is not kept
      // here.
      for (int i = 0; i < 1 && i < facesFound.size(); i++) {
        Face f = facesFound.get(i);
        // The face box is the cascade's window size times the face's scale; for example, a
        // 24-pixel-wide cascade at scale 3.5 gives (int) 84.0 = 84 pixels.
        Rectangle rect = new Rectangle(f.getXOffset(), f.getYOffset(),
            (int)(f.getScale() * haar.getWidth()), (int)(f.getScale() * haar.getHeight()));
        new EyeFinder(img, rect, i);

      }
      clearRects();
      searchRect = null;
      repaint();
  

      leftEyesFound = Collections.synchronizedList(new ArrayList<Face>());
      eyeHaar = new HaarReader(leftEyeHaarData,false);
      testCascade.setCascadeListener(this);
      for (int i = 0; i < facesFound.size(); i++) {
        Face f = facesFound.get(i);
        // Each face gets a fresh result list whose contents are appended, and the search is
        // limited to that face's box; the two scale-derived arguments grow with the face, so scale
        // 5 gives 1.0 and 10.0.
        leftEyesFound.addAll(testCascade.doCascade(eyeHaar, scalingFraction,
            0.1, 0.2 * f.getScale(), 2.0 * f.getScale(), new ArrayList<Face>(), f
                .getXOffset(), f.getYOffset(), (int)(f.getScale() * haar.getWidth()),
            (int)(f.getScale() * haar.getHeight()), true, true));
        System.out.println(leftEyesFound.size() + " left eyes were found.");
      }

      rightEyesFound = Collections.synchronizedList(new ArrayList<Face>());
      eyeHaar = new HaarReader(rightEyeHaarData,false);
      testCascade.setCascadeListener(this);
      // Only the first face is searched for a right eye, and rightEyesFound is threaded through
      // the call and replaced by its result.
      for (int i = 0; i < 1 && i < facesFound.size(); i++) {
        Face f = facesFound.get(i);
        rightEyesFound = testCascade.doCascade(eyeHaar, scalingFraction,
            0.05, 0.1 * f.getScale(), 4.0 * f.getScale(), rightEyesFound, f.getXOffset(), f.getYOffset(), (int)(f.getScale() * haar.getWidth()),
            (int)(f.getScale() * haar.getHeight()), true, true);
        System.out.println(rightEyesFound.size() + " right eyes were found.");
      }
      
      // The listener is detached before the final clear so no late callback adds rectangles after
      // the display is reset.
      testCascade.setCascadeListener(null);
      clearRects();
      searchRect = null;
      repaint();

    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  /**
   * haar and eyeHaar are only dereferenced inside loops over detection lists, and those lists gain
   * entries only after run has assigned the matching reader.
   */
  public void paint(Graphics g) {
    g.drawImage(img, 0, 0, this);

    g.setColor(Color.red);
    for (int i = 0; i < facesFound.size(); i++) {
      Face f = facesFound.get(i);

      g.drawRect(f.getXOffset(), f.getYOffset(),
          (int) (haar.getWidth() * f.getScale()), (int) (haar.getHeight()
              * f.getScale()));
    }
    g.setColor(Color.blue);
    for (int i = 0; i < leftEyesFound.size(); i++) {
      Face f = leftEyesFound.get(i);

      g.drawRect(f.getXOffset(), f.getYOffset(),
          (int) (eyeHaar.getWidth() * f.getScale()), (int) (eyeHaar.getHeight()
              * f.getScale()));
    }
    g.setColor(Color.blue);
    for (int i = 0; i < rightEyesFound.size(); i++) {
      Face f = rightEyesFound.get(i);

      g.drawRect(f.getXOffset(), f.getYOffset(),
          (int) (eyeHaar.getWidth() * f.getScale()), (int) (eyeHaar.getHeight()
              * f.getScale()));
    }
    // A positive weight is drawn filled; zero or negative weight is drawn as an outline only.
    g.setColor(Color.green);
    synchronized (currentRects) {
    for (int i = 0; i < currentRects.size(); i++) {
      Rect r = (Rect) currentRects.get(i);
      if (r.getWeight() > 0) {
        g.fillRect(r.getX1(), r.getY1(), r.getWidth(), r.getHeight());
      } else
        g.drawRect(r.getX1(), r.getY1(), r.getWidth(), r.getHeight());
    }
    }
    // tilted features are drawn as rectangles rotated by 45 degrees
    synchronized (tiltedRects) {
    for (int i = 0; i < tiltedRects.size(); i++) {
      Rect r = (Rect) tiltedRects.get(i);
      int polyx[] = new int[4];
      int polyy[] = new int[4];

      // Corners walk down-right by width, then down-left by height; x=10, y=10, w=4, h=2 gives
      // (10,10), (14,14), (12,16), (8,12).
      polyx[0] = r.getX1();
      polyy[0] = r.getY1();
      polyx[1] = r.getX1() + r.getWidth();
      polyy[1] = r.getY1() + r.getWidth();
      polyx[2] = r.getX1() + r.getWidth() - r.getHeight();
      polyy[2] = r.getY1() + r.getWidth() + r.getHeight();
      polyx[3] = r.getX1() - r.getHeight();
      polyy[3] = r.getY1() + r.getHeight();

      if (r.getWeight() > 0) {
        g.fillPolygon(polyx, polyy, 4);
      } else
        g.drawPolygon(polyx, polyy, 4);
    }
    }
    if (searchRect != null) {
      g.setColor(Color.red);
      g.drawRect(searchRect.getX1(), searchRect.getY1(), searchRect.getWidth(),
          searchRect.getHeight());
    }

  }

  /**
   * Blocks on a MediaTracker until the scaled copy has loaded; if waiting throws, the exception is
   * printed and the image is returned anyway.
   */
  public Image resizeImage(Image img, int w, int h) {
    Image img2 = img.getScaledInstance(w, h, Image.SCALE_DEFAULT);
    MediaTracker mt = new MediaTracker(this);
    mt.addImage(img2, 0);
    try {
      mt.waitForID(0);
    } catch (Exception e) {
      System.out.println(e);
    }

    return img2;
  }

  /**
   * The image must already be loaded so its size is known. Pixels are grabbed as packed ints, row
   * stride = width, and copied into an RGB image, so any alpha is dropped. Returns null if
   * interrupted.
   */
  public static BufferedImage ImageToBufferedImage(Image img, ImageObserver iob) {
    int width = img.getWidth(iob), height = img.getHeight(iob);
    int pix[] = new int[width * height];
    int newpix[] = new int[width * height];

    BufferedImage bimg = new BufferedImage(width, height,
        BufferedImage.TYPE_INT_RGB);
    PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pix, 0, width);
    try {
      pg.grabPixels();
    } catch (InterruptedException e) {
      System.out.println(e);
      return null;
    }

    bimg.setRGB(0, 0, width, height, pix, 0, width);
    return bimg;
  }

  public static BufferedImg getOrig() {
    return img;
  }

  /**
   * Reopens the file in append mode on every call, so successive messages accumulate instead of
   * overwriting each other.
   */
  public static void toFile(String me) {
    BufferedWriter out;
    if (outFile == null)
      return;
    try {
      out = new BufferedWriter(new FileWriter(outFile, true));
      out.write(me);
      out.close();
    } catch (IOException e) {
    }
  }
}
