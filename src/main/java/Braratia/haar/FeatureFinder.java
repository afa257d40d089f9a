/*
 * Locates a face and then an eye in an image with Haar cascades. findFeatures scans the whole
 * image with the face cascade and keeps the detection of largest scale. It outlines that detection
 * on the caller's image and derives two eye search boxes from it with eyeRect. Each box is scanned
 * with its own cascade through haarDetect, and the returned point is the centre of the largest
 * detection in the first box. main reads a file, marks that point with a cross and writes the
 * result.
 */
package Braratia.haar;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class FeatureFinder {

	public FeatureFinder() {
		
	}

	/**
	 * cascades must hold the face cascade at index 0 and the eye cascades at 1 and 2. Only
	 * results[0] is filled. It stays at (0,0) when no face or eye is found, and the other entries stay
	 * null.
	 */
	public Point2D.Double[] findFeatures(BufferedImage image, String[] cascades) {
		Point2D.Double[] results = new Point2D.Double[3];
		BufferedImg img = new BufferedImg(image);
		// Find face
		HaarReader haar = new HaarReader(cascades[0], true);
		List<Face> faces = haarDetect(img, haar, 0, 0, img.getWidth(), img.getHeight());
		Face f = getBiggest(faces);
		if (f == null) {
			results[0] = new Point2D.Double();
			return results;
		}
		// Draw Template box for Debugging
		Graphics g = image.getGraphics();
		// Drawing through getGraphics changes the caller's image; the box spans the cascade's
		// width and height times the face scale, starting at the face offset.
		g.drawLine(f.getXOffset(), f.getYOffset(), (int)(f.getXOffset() + f.getScale() * haar.getWidth()), f.getYOffset());
		g.drawLine(f.getXOffset(), f.getYOffset(), f.getXOffset(), (int)(f.getYOffset() + f.getScale() * haar.getHeight()));
		g.drawLine((int)(f.getXOffset() + f.getScale() * haar.getWidth()), f.getYOffset(), 
				   (int)(f.getXOffset() + f.getScale() * haar.getWidth()), (int)(f.getYOffset() + f.getScale() * haar.getHeight()));
		g.drawLine(f.getXOffset(), (int)(f.getYOffset() + f.getScale() * haar.getHeight()),
				   (int)(f.getXOffset() + f.getScale() * haar.getWidth()), (int)(f.getYOffset() + f.getScale() * haar.getHeight()));
		// Find the Eyes
		Point2D.Double[] leftEyeRectPt = eyeRect(f, 25F/100F, true, haar.getWidth(), haar.getHeight());
		Point2D.Double[] rightEyeRectPt = eyeRect(f, 25F/100F, false, haar.getWidth(), haar.getHeight());
		HaarReader leftHaar = new HaarReader(cascades[1], true);
		HaarReader rightHaar = new HaarReader(cascades[2], true);
		List<Face> leftEyes = haarDetect(img, leftHaar, (int)leftEyeRectPt[0].x, (int)leftEyeRectPt[0].y, (int)(leftEyeRectPt[1].x - leftEyeRectPt[0].x), (int)(leftEyeRectPt[1].y - leftEyeRectPt[0].y));
		List<Face> rightEyes = haarDetect(img, rightHaar, (int)rightEyeRectPt[0].x, (int)rightEyeRectPt[0].y, (int)(rightEyeRectPt[1].x - rightEyeRectPt[0].x), (int)(rightEyeRectPt[1].y - rightEyeRectPt[0].y));
		results[0] = new Point2D.Double();
		Face left = getBiggest(leftEyes);
		if (left != null) {
			// Window centre is offset plus half the cascade's base size times scale, e.g. offset
			// 100, base 20, scale 2 gives 120.
			results[0].x = left.getXOffset() + leftHaar.getWidth() * left.getScale() * 0.5;
			results[0].y = left.getYOffset() + leftHaar.getHeight() * left.getScale() * 0.5;
		}
		return results;
	}
	
	// Runs the given cascade over a region of the image
	public List<Face> haarDetect(BufferedImg img, HaarReader haar, int xstart, int ystart, int width, int height) {
    	// A new HaarCascade is built on every call, so its four summed-area tables are recomputed
    	// over the whole image even when only a small region is scanned.
    	HaarCascade testCascade = new HaarCascade(img);
        double stepSize = 1;
        double scalingFraction = 1+stepSize/100.0;
        double minScale = 1;
        // Scale grows by 1% per pass from 1 up to image width / 20, so a 640-pixel-wide image is
        // scanned at scales below 32 whatever the region size.
        double maxScale = img.getWidth()/20.0;
        // Cascade with grouping
        List<Face> facesFound = testCascade.doCascade(haar, scalingFraction, 0.25, minScale, maxScale, xstart, ystart, width, height, true);
        System.out.println(facesFound.size()+" faces were found.");
        return facesFound;
    }
	
	/**
	 * Returns null for an empty list; on equal scales the earliest face wins because only a
	 * strictly larger scale replaces it.
	 */
	public static Face getBiggest(List<Face> faces) {
		if (faces.size() == 0)
			return null;
		Face biggest = faces.get(0);
		for (Face f : faces) {
			if (f.getScale() > biggest.getScale()) {
				biggest = f;
			}
		}
		return biggest;
	}
	
	// Calculates approximately where the (left or right) eye on the face is
	public Point2D.Double[] eyeRect(Face face, float ratio, boolean left, int baseWidth, int baseHeight) {
		Point2D.Double[] eyeRectPt = new Point2D.Double[2];
		eyeRectPt[0] = new Point2D.Double();
		eyeRectPt[1] = new Point2D.Double();
		// A 20x20 cascade at scale 5 gives a 100x100 face and a 45-wide, 33.75-high box whose top
		// sits ratio*100 = 25 below the face top; left=true starts it 55 pixels in, false 5 pixels
		// in.
		double facewd = baseWidth * face.getScale();
		double faceht = baseHeight * face.getScale(); 
		double eyewd = facewd * 0.45;
		double eyeht = eyewd * 0.75;
		if (left) {
			eyeRectPt[0].x = face.getXOffset() + facewd * 0.55;
		} else {
			eyeRectPt[0].x = face.getXOffset() + facewd * 0.05;			
		}
		eyeRectPt[0].y = face.getYOffset() + ratio * faceht;
		eyeRectPt[1].x = eyeRectPt[0].x + eyewd;
		eyeRectPt[1].y = eyeRectPt[0].y + eyeht;
		return eyeRectPt;
	}
	
	
	// Test Driver
	public static void main(String[] args) throws IOException {
		BufferedImage image = ImageIO.read(new File("average.jpg"));
		String[] cascades = {"haarcascade_frontalface_alt.xml", "righteye.xml", "lefteye.xml", "lipdetector1.xml", "mouth.xml"};
		FeatureFinder featureFinder = new FeatureFinder();
		Point2D.Double[] points = featureFinder.findFeatures(image, cascades);
		// Draw cross at eye for debugging.
		Graphics g = image.getGraphics();
		// When nothing was found, results[0] is (0,0), so the cross lands in the image corner.
		g.drawLine((int)points[0].x - 5, (int)points[0].y, (int)points[0].x + 5, (int)points[0].y);
		g.drawLine((int)points[0].x, (int)points[0].y - 5, (int)points[0].x, (int)points[0].y + 5);
		ImageIO.write(image, "jpeg", new File("featureFindertest.jpg"));
	}
}
