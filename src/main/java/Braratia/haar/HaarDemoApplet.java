/*
 * Runs the same face-then-eye Haar search as an applet: init loads the "image" parameter, scales
 * it to fit the left half, builds a control panel and starts the search thread. run reads both
 * cascade files from paths under the code base and turns slider values into search parameters. The
 * inner panel draws the image, the detections and the live feature rectangles that listener
 * callbacks store. A Restart press and the running search coordinate through the volatile stop and
 * done flags, so a new search starts only after the old one reports done.
 */
package Braratia.haar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Acts as cascade listener only while the matching animate checkbox is ticked, so unticking a box
 * turns off the live drawing for that phase.
 */
public class HaarDemoApplet extends JApplet implements CascadeListener, Runnable, ActionListener {
	
  public static final long serialVersionUID = 109077131;

  JCheckBox animateCheckbox;

  JCheckBox animateEyeCheckbox;

  private static BufferedImg img;

  HaarCascade testCascade;

  JHaarPanel ip;

  JSlider minScale;

  JSlider maxScale;

  JSlider stepSize;

  /**
   * done is raised by run when it returns or fails; stop is raised by actionPerformed and lowered
   * again just before the replacement search starts.
   */
  volatile boolean done = false;

  volatile boolean stop = false;

  /**
   * Recomputed from the step slider before each search phase, so the field's initial value is
   * replaced once run starts.
   */
  private double scalingFraction = 1.05;

  ArrayList<Rect> currentRects = new ArrayList<Rect>();

  /**
   * Shares the currentRects monitor: add, clear and paint all lock currentRects for both lists.
   */
  ArrayList<Rect> tiltedRects = new ArrayList<Rect>();

  Rect searchRect;

  List<Face> facesFound;

  List<Face> eyesFound;

  HaarReader haar;

  HaarReader eyeHaar;

  public void addRect(int x, int y, int w, int h, double weight) {
    Rect r = new Rect(x, y, w, h, weight);
    synchronized (currentRects) {
      currentRects.add(r);
    }
  }

  public void addTiltedRect(int x, int y, int w, int h, double weight) {
    Rect r = new Rect(x, y, w, h, weight);
    synchronized (currentRects) {
      tiltedRects.add(r);
    }
  }

  public void clearRects() {
    synchronized (currentRects) {
      currentRects.clear();
      tiltedRects.clear();
    }
  }

  public void drawRects() {
    repaint();
  }

  public void setSearchRect(int x, int y, int w, int h) {
    searchRect = new Rect(x, y, w, h);
  }

  public void init() {

    try {

      Image img2 = getImage(getDocumentBase(), getParameter("image"));

      MediaTracker mt = new MediaTracker(this);

      mt.addImage(img2, 0);
      mt.waitForID(0);

      // fit the image into the left half of the applet
      float scaleX = (float) getWidth() / (2 * img2.getWidth(this));
      float scaleY = (float) (getHeight()) / img2.getHeight(this);
      // Taking the smaller factor keeps the image inside both limits; an 800×400 applet with a
      // 640×480 image gives 0.625 and about 0.833, so 0.625 and a 400×300 result.
      float scale = scaleX < scaleY ? scaleX : scaleY;

      int newWidth = (int) (scale * img2.getWidth(this));
      int newHeight = (int) (scale * img2.getHeight(this));

      img2 = img2.getScaledInstance(newWidth, newHeight, Image.SCALE_DEFAULT);
      mt.addImage(img2, 1);
      mt.waitForID(1);
      BufferedImage bimg = ImageToBufferedImage(img2, null);
      img = new BufferedImg(bimg);

    } catch (Exception e) {
      System.out.println("Error: " + e);
    }

    facesFound = Collections.synchronizedList(new ArrayList<Face>());
    eyesFound = Collections.synchronizedList(new ArrayList<Face>());

    setLayout(new BorderLayout());
    JPanel p = new JPanel();

    add(p, "East");
    // Nine rows, one for each control added below in that order.
    p.setLayout(new GridLayout(9, 1));

    ip = new JHaarPanel();
    add(ip, "Center");

    JButton searchButton = new JButton("Restart");

    searchButton.addActionListener(this);

    p.add(searchButton);
    animateCheckbox = new JCheckBox("Animate Face Search", true);

    p.add(animateCheckbox);

    animateEyeCheckbox = new JCheckBox("Animate Eye Search", true);

    p.add(animateEyeCheckbox);

    ip.setDoubleBuffered(true);
    JLabel minLab = new JLabel("Min rect size");

    JLabel maxLab = new JLabel("Max rect size");

    // Horizontal sliders from 0 to 100 starting at 20 and 50; run divides their values by ten.
    minScale = new JSlider(0, 0, 100, 20);

    maxScale = new JSlider(0, 0, 100, 50);

    minScale.setMajorTickSpacing(10);

    minScale.setPaintLabels(true);

    maxScale.setMajorTickSpacing(10);

    maxScale.setPaintLabels(true);

    p.add(minLab);
    ;

    p.add(minScale);

    p.add(maxLab);

    p.add(maxScale);

    JLabel stepLab = new JLabel("Step size");

    // Its minimum of 1 keeps scalingFraction at 1.01 or more.
    stepSize = new JSlider(0, 1, 100, 5);

    p.add(stepLab);

    p.add(stepSize);

    new Thread(this).start();

  }

  /**
   * Cascade paths are the code base URL text with the "faceData" and "eyeData" parameters
   * appended.
   */
  public void run() {

    run(getCodeBase().toString() + getParameter("faceData"), getCodeBase()
        .toString()
        + getParameter("eyeData"));

  }

  public void run(String haarData, String eyeHaarData) {
    try {
      testCascade = new HaarCascade(img);
      if (animateCheckbox.isSelected())
        testCascade.setCascadeListener(this);

      System.out.println("Reading haar data " + haarData);
      haar = new HaarReader(haarData,true);
      System.out.println("Read haar data " + haarData);

      // Swaps the slider values when they cross, so the minimum passed below is never above the
      // maximum.
      if (minScale.getValue() > maxScale.getValue()) {
        int tmp = minScale.getValue();

        minScale.setValue(maxScale.getValue());
        maxScale.setValue(tmp);
      }

      // For example, a step value of 5 gives 1 + 0.05 = 1.05.
      scalingFraction = 1 + stepSize.getValue() / 100d;

      // Slider values 20 and 50 become 2.0 and 5.0.
      facesFound = testCascade.doCascade(haar, scalingFraction, 0.25,
          minScale.getValue() / 10f, maxScale.getValue() / 10f, facesFound, 0,
          0, img.getWidth(this), img.getHeight(this), false, true);
      System.out.println(facesFound.size() + " faces were found.");

      clearRects();
      searchRect = null;
      repaint();
      // Restart is honoured only here, between the face search and the eye search. Setting done
      // tells the thread that actionPerformed started that this thread has finished.
      if (stop) {
        done = true;
        return;
      }

      if (animateEyeCheckbox.isSelected())
        testCascade.setCascadeListener(this);
      else
        testCascade.setCascadeListener(null);
      eyesFound = Collections.synchronizedList(new ArrayList<Face>());

      System.out.println("Reading haar data " + eyeHaarData);
      eyeHaar = new HaarReader(eyeHaarData, true);
      // Called before the eye search, so eyeHaar holds the flipped form of the eye cascade when
      // searching.
      eyeHaar.flipHorizontal();

      scalingFraction = 1 + stepSize.getValue() / 100d;

      // Each face searches the whole image again, feeding eyesFound in and replacing it with the
      // result; the scale arguments follow the face, so scale 4 gives 1.2 and 12.0.
      for (int i = 0; i < facesFound.size(); i++) {
        Face f = facesFound.get(i);
        eyesFound = testCascade.doCascade(eyeHaar, scalingFraction, 0.1,
            0.3 * f.getScale(), 3.0 * f.getScale(), eyesFound, 0, 0, img
                .getWidth(this), img.getHeight(this), false, false);

      }
      clearRects();
      searchRect = null;
      repaint();

      // Raised on every exit path, including the catch below, so the restart thread's wait loop
      // can end.
      done = true;

    } catch (RuntimeException e) {
      e.printStackTrace();
      done = true;
    }
  }

  /**
   * Reads the applet's lists and readers directly; facesFound and eyesFound are created in init
   * before this panel is added.
   */
  class JHaarPanel extends JPanel {
    public static final long serialVersionUID = 109077130;
    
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
      for (int i = 0; i < eyesFound.size(); i++) {
        Face f = eyesFound.get(i);

        g.drawRect(f.getXOffset(), f.getYOffset(),
            (int) (eyeHaar.getWidth() * f.getScale()), (int) (eyeHaar
                .getHeight() * f.getScale()));
      }

      g.setColor(Color.green);
      synchronized (currentRects) {
      for (int i = 0; i < currentRects.size(); i++) {
        Rect r = (Rect) currentRects.get(i);
        if (r.getWeight() > 0) {
          g.fillRect(r.getX1(), r.getY1(), r.getWidth(), r.getHeight());
        } else
          g.drawRect(r.getX1(), r.getY1(), r.getWidth(), r.getHeight());
      }
      // tilted features are drawn as rectangles rotated by 45 degrees
      for (int i = 0; i < tiltedRects.size(); i++) {
        Rect r = (Rect) tiltedRects.get(i);
        int polyx[] = new int[4];
        int polyy[] = new int[4];

        // Same 45-degree outline as the main demo: right-down by width, then left-down by height.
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
  }

  public void actionPerformed(ActionEvent e) {
    // This runs on the event thread. It detaches the listener, raises stop, then polls done once a
    // second on a separate thread. While stop is raised a restart is already waiting, and it serves
    // this press too.
    testCascade.setCascadeListener(null);
    if (stop)
      return;
    stop = true;
    // wait for the running search to finish before restarting
    new Thread(new Runnable() {
      public void run() {
        try {
          while (!done) {
            System.out.print(".");
            Thread.sleep(1000);
          }
        } catch (InterruptedException e1) {
        }
        // The flags are reset before the new thread starts, so its run sees stop lowered and later
        // presses can trigger a restart again.
        done = false;
        stop = false;
        // Fresh lists keep the new search from reusing the earlier detections, and the panel stops
        // drawing them.
        facesFound = Collections.synchronizedList(new ArrayList<Face>());
        eyesFound = Collections.synchronizedList(new ArrayList<Face>());

        new Thread(HaarDemoApplet.this).start();
      }
    }).start();
  }

  /**
   * Blocks until the scaled copy has loaded; a failed wait is printed and the image is still
   * returned.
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
   * Called from init only after a MediaTracker wait, so the width and height are known; the
   * grabbed pixels are copied into an RGB image, and null is returned if grabbing is interrupted.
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

  /**
   * Returns the scaled image built in init, or null if init has not finished or failed.
   */
  public static BufferedImg getOrig() {
    return img;
  }

}
