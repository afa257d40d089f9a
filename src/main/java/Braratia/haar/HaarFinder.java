package Braratia.haar;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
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
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Command-line viewer. It runs the face cascade over the whole image, then runs the eye cascade
 * inside every face found, and paints both sets of boxes over the image.
 */
public class HaarFinder extends Frame {
	
	// For serialization
	public static final long serialVersionUID = 109077130L; 
	
	// The original image to be outlined
    private static BufferedImg img;
    private static String outFile;
	
    // The face-finding module variables for finding faces and eyes.
    List<Face> facesFound; 
	List<Face> eyesFound; 
	HaarReader haar;
	HaarReader eyeHaar;   

	// The image pyramid scaling fraction used by the cascade.
	private static final double scalingFraction = 1.05;
	
	/**
	 * @param args Command-line arguments
	 */
	public static void main(String[] args) {
		new HaarFinder(args);	
	}
	
	/**
	 * The default HaarFinder constructor takes in the command-line
	 * arguments, sets up the image window, and recognizes faces in
	 * the original image using the face haar and eyes within them
	 * using the eye haar.  
	 * @param args Command-line arguments; should be the name of an image file, 
	 * followed by the names of two haar files--one for faces, one for eyes. 
	 */
	public HaarFinder(String[] args) {
    	// Exactly three arguments are needed. Any other count prints the usage line and exits with
    	// status 0.
    	if (args.length != 3) {
			System.out.println("Usage: java HaarFinder <image> "
					+ "<face_haar> <eye_haar>");
			System.exit(0);
		}
	
		try {
			File file = new File(args[0]);
			// A directory or missing path becomes an IOException, so it reports the same "Could
			// not open file" error as a failed read.
			if (!file.isFile())
				throw new IOException();
			System.out.println("Reading image " + args[0]);
			BufferedImage bimg = ImageIO.read(file);
			img = bimg == null ? null : new BufferedImg(bimg);
		} catch (IOException e) {
			throw new RuntimeException("Could not open file: " + args[0]);
		}

		if (img == null) {
			throw new RuntimeException("Invalid image file: " + args[0]);
		}
		
		try {		
			HaarCascade testCascade = new HaarCascade(img); 
			System.out.println("Reading haar data " + args[1]); 
			
			// false means args[1] is a local path, read with its XML comments stripped.
			haar = new HaarReader(args[1], false);			

			// Recognize faces
	    	facesFound = testCascade.doCascade(haar, scalingFraction, .25, 4.0, 10.0, 
	    			0, 0, 
	    			img.getWidth(this), img.getHeight(this),
	    			true);
	    
			// Each eye search groups its own detections, which are then added to eyesFound. After
			// the loop, eyesFound holds the eyes of every face.
			eyesFound = new ArrayList<Face>();
			eyeHaar = new HaarReader(args[2], false);
			
			// Recognize eyes within each face found
			for (int i = 0; i < facesFound.size(); i++) {
				Face f = facesFound.get(i);
				// The eye search covers one face box, which is the face haar window times the face
				// scale. It tries eye scales from .25 to 1.0 of that scale. For example, a face at
				// scale 4.0 with a 24 x 24 window gives a 96 x 96 region and eye scales 1.0 to
				// 4.0.
				eyesFound.addAll(testCascade.doCascade(eyeHaar, scalingFraction, .25, 
						.25 * f.getScale(), 1.0 * f.getScale(), 
		    			new ArrayList<Face>(),
		    			f.getXOffset(), f.getYOffset(),
		    			(int)(f.getScale() * haar.getWidth()), 
		    				(int)(f.getScale() * haar.getHeight()),
		    			false, true));
			}			
			
		} catch (RuntimeException e) {
			// A runtime failure during detection is only printed; the window is still opened.
			e.printStackTrace();
			if (facesFound == null) facesFound = new ArrayList<Face>();
			if (eyesFound == null) eyesFound = new ArrayList<Face>();
		}

   		// Set up everything so that HaarFinder can be seen
		System.out.println("width = " + img.getWidth() + ", height = " + img.getHeight());
   		addWindowListener(new WindowAdapter() {
	   		public void windowClosing(WindowEvent e) {System.exit(0);}
   		}); 
   		this.setSize(img.getWidth(), 50 + img.getHeight());
   		this.setVisible(true); 
    }
    
	/**
	 * Paints the image, then outlines the recognized faces in red
	 * and the recognized eyes in blue.
	 * @param g The graphics context to paint on
	 */
   	public void paint(Graphics g) {
   		System.out.println("paint");
   		// The image is drawn first so the boxes end up on top of it.
   		g.drawImage(img, 0, 0, this);
   	
   		g.setColor(Color.red);
   		for (int i = 0; i < facesFound.size(); i++) {
   			Face f = facesFound.get(i);
	   		// A box's size is the haar window times the face's scale, truncated. For example, 24 x
	   		// 1.3 = 31.2 draws 31 pixels.
	   		g.drawRect(f.getXOffset(), f.getYOffset(), 
	   				(int)(haar.getWidth() * f.getScale()), 
	   				(int)(haar.getHeight() * f.getScale()));
   		}
	
   		g.setColor(Color.blue);
   		for (int i = 0; i < eyesFound.size(); i++) {
			Face f = eyesFound.get(i);
			g.drawRect(f.getXOffset(), f.getYOffset(), 
					(int)(eyeHaar.getWidth() * f.getScale()), 
					(int)(eyeHaar.getHeight() * f.getScale()));
   		}
   		
   	}
   	
   	/**
   	 * Resize the given image to width w and height h.
   	 * @param img The given image
   	 * @param w The desired width (in pixels)
   	 * @param h The desired height (in pixels)
   	 * @return The given image resized to w x h, as an Image
   	 */
	public Image resizeImage(Image img, int w, int h) {
		// getScaledInstance may produce its pixels later, so the MediaTracker wait makes the
		// returned image ready to draw. If the wait fails, the exception is printed and the image
		// is returned anyway.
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
	 * Convert the given Image object into a BufferedImage.
	 * @param img The given Image object
	 * @param iob The given ImageObserver for the Image object
	 * @return The resulting BufferedImage
	 */
	public static BufferedImage ImageToBufferedImage(Image img, 
			ImageObserver iob) {
		int width = img.getWidth(iob);
		int height = img.getHeight(iob);		
		int[] pix = new int[width * height]; 
		int[] newpix = new int[width * height];
		BufferedImage bimg = new BufferedImage(width, height, 
				BufferedImage.TYPE_INT_RGB);

		// pix is filled row by row with a scanline of width ints, which is the layout setRGB reads
		// below. TYPE_INT_RGB drops any alpha. An interrupted grab returns null.
		PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, 
				pix, 0, width);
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
	 * Get the original (unedited) image.
	 * @return The original image
	 */
	public static BufferedImg getOrig() {
		return img;
	}

	/**
	 * Append the given string "me" to the output file.
	 * @param me The string to be written to the output file
	 */
	public static void toFile(String me) {
		// The file is opened in append mode and closed on every call. Write errors are ignored.
		if (outFile == null)
			return;
		try { 
			BufferedWriter out = new BufferedWriter(
				new FileWriter(outFile, true)); 
			out.write(me);
			out.close();
		} catch (IOException e){}
	}
}
