/*
 * Holds the rectangles of one Haar-like feature and its tilt flag, and derives a scaled set from
 * them for the cascade scan. HaarCascade calls calcHidRects for each scale before reading
 * getHidRects, which stays null until the first call. flipHorizontal edits the base rectangles in
 * place, so only scaled sets computed afterwards see the flip.
 */
package Braratia.haar;

import java.util.ArrayList;

public class Feature {
	
	private Rect[] rects, hidRects;
	private boolean tilt;
	
	public Feature(ArrayList<Rect> rects, boolean tilt) {
		this.tilt = tilt;
		this.rects = new Rect[rects.size()];
		rects.toArray(this.rects);
	}
	
	/**
	 * Upright rectangles get left edge width-1-x-w (width 20, x 2, w 5 gives 12); tilted ones get
	 * width-1-x and swap width and height.
	 */
	public void flipHorizontal(int width) {
		if (tilt) {
			for (int i = 0; i < rects.length; i++) {
				int x = rects[i].getX1();
				int y = rects[i].getY1();
				int w = rects[i].getWidth();
				int h = rects[i].getHeight();
				double weight = rects[i].getWeight();
				rects[i] = new Rect(width - 1 - x, y, h, w, weight);
			}			
		} else {
			for (int i = 0; i < rects.length; i++) {
				int x = rects[i].getX1();
				int y = rects[i].getY1();
				int w = rects[i].getWidth();
				int h = rects[i].getHeight();
				double weight = rects[i].getWeight();
				rects[i] = new Rect(width - 1 - x - w, y, w, h, weight);
			}
		}
	}
	
	public Rect[] getRects() {
		return rects;
	}
	
	public Rect[] getHidRects() {
		return hidRects;
	}
	
	public boolean getTilt() {
		return tilt;
	}
	
	@Override
	public String toString() {
		String rect = "";
		for (int i = 0; i < rects.length; i++) {
			rect += "\n" + rects[i].toString();
		}
		return "\nRectangles: " + rect +
			   "\nTile: " + tilt;
	}
	
	public void calcHidRects(double scale) {
		hidRects = new Rect[rects.length];
		double sum = 0;
		// Runs from last to first so that sum already holds every other rectangle's scaled area
		// times weight when index 0 is reached; index 0 then gets -sum/newArea, so the weighted
		// areas total zero.
		for (int i = rects.length - 1; i >= 0; i--) {
			int x = rects[i].getX1();
			int y = rects[i].getY1();
			int w = rects[i].getWidth();
			int h = rects[i].getHeight();
			int X = (int) (x * scale);
			int Y = (int) (y * scale);
			// Scaling both edges and subtracting keeps shared edges aligned: x 3, w 4, scale 1.5
			// gives X 4 and W 10-4=6.
			int W = (int) ((x + w) * scale) - X;
			int H = (int) ((y + h) * scale) - Y;

			double weight = rects[i].getWeight();
			int area = w * h;
			int newArea = W * H;
			// The first rectangle's weight balances the weighted areas of the others
			if (i != 0) {
				sum += newArea * weight;
			} else {
				weight = -sum / newArea;
			}
			hidRects[i] = new Rect(X, Y, W, H, weight);
		}
	}
}
