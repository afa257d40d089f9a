package Braratia.haar;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Basic layout of this algorithm, in pseudocode.
 * 
 * for scale = scaleStart..scaleEnd:
 *     for x = 0..maxWidth: 
 *         for y = 0 .. maxHeight:
 *                 if doCascade(x,y,scale):
 *                     
 *                     Success!
 * 
 * doCascade( x, y, scale ):
 *     for stage in stages:
 *         total = 0
 *         for all trees in stage:
 *             total += tree result for the weighted rectangle sums at (x,y,scale)
 *         if total is less than the threshold of stage:
 *           return false
 *	   if all stages pass, return true
 * 
 */

public class HaarCascade {
	
	private double scale = 1.05;
	private SAT sat,satSquared,satTilted,satTiltedSquared;
	private CascadeListener cascadeListener = null;
	
	public HaarCascade(BufferedImg img) {
		if (img==null)
			throw new RuntimeException("Invalid null image");
		sat = new SAT(img);
		satSquared = new SAT(img,true);
		satTilted = new SAT(img,false,true);
		satTiltedSquared = new SAT(img,true,true);
	}
	
	public SAT getSAT() { return sat; } 

	public void setCascadeListener(CascadeListener cl) {
		this.cascadeListener = cl;
	}
	

	/**
	 *@param stepSize - factor by which we increase our search dimensions each time we scan the image.
	 *@param shift gives the fraction
	 *  of the Haar width/height (when scaled) that we
	 *  shift the searching across the image in order to find all possible face matches.
	 * @param minScale - minimal scaling we'll use to search the faces.
	 * @param maxScale - maximal scaling (this should be at most as large as the minimum dimension of our image).
	 * @param xstart - the left side of the square searched for faces.
	 * @param ystart the top side of the square searched for faces.
	 * @param scanWidth the width of the square we want to find faces in.
	 * @param scanHeight the height of the square we want to find faces in.
	 * @param group - indicates whether the rectangles should try to group adjacent features.
	 * @return A List of Faces.
	 */
public List<Face> doCascade(HaarReader haar, double stepSize, double shift,
			double minScale, double maxScale, int xstart, int ystart,
			int scanWidth, int scanHeight, boolean group) {
		ArrayList<Face> faces = new ArrayList<Face>();
		return doCascade(haar, stepSize, shift, minScale, maxScale, faces, xstart, ystart, scanWidth, scanHeight, false, group);
	}
	
	
	/**
	 *@param stepSize - factor by which we increase our search dimensions each time we scan the image.
	 *@param shift gives the fraction
	 *  of the Haar width/height (when scaled) that we
	 *  shift the searching across the image in order to find all possible face matches.
	 * @param minScale - minimal scaling we'll use to search the faces.
	 * @param maxScale - maximal scaling (this should be at most as large as the minimum dimension of our image).
	 * @param xstart - the left side of the square searched for faces.
	 * @param ystart the top side of the square searched for faces.
	 * @param scanWidth the width of the square we want to find faces in.
	 * @param scanHeight the height of the square we want to find faces in.
	 * @param group - indicates whether the rectangles should try to group adjacent features.
	 * @return A List of Faces.
	 */
	public List<Face> doCascade(HaarReader haar, double stepSize, double shift,
			double minScale, double maxScale, List<Face> faces, int xstart, int ystart,
			int scanWidth, int scanHeight, boolean flip, boolean group) {
		// stepSize must be above 1 or curScale never reaches maxScale and the loop does not end.
		for (double curScale = minScale; curScale < maxScale; curScale *= stepSize) {
			// The window moves by a fraction of its scaled size: shift 0.25 on a 24 px window at
			// scale 2 steps 12 px.
			int stepHeightPixels = (int)Math.floor(curScale * (haar.getHeight() * shift));
			int stepWidthPixels = (int)Math.floor(curScale * (haar.getWidth() * shift));
			// Flooring can give 0 at small scales. The clamp keeps x and y advancing.
			if (stepHeightPixels < 1)
				stepHeightPixels = 1;
			if (stepWidthPixels < 1)
				stepWidthPixels = 1;
			// This is the last position where the whole window fits in the region. A region
			// smaller than the window gives no positions at this scale.
			int maxHeight = ystart + scanHeight - (int)(curScale*haar.getHeight());
			int maxWidth =  xstart + scanWidth  - (int)(curScale*haar.getWidth());
			// This must run before the scan, because the per-window test reads the hidden
			// rectangles for the current scale.
			haar.calcHidRects(curScale);
			for (int x = xstart; x <= maxWidth; x += stepWidthPixels) {
				for (int y = ystart; y <= maxHeight; y += stepHeightPixels) {
					if (doCascade(haar, x, y, curScale, flip)) {
						faces.add(new Face(x, y, curScale));
					}
				}
			}
		}
		if (group) {
			DisjointSets.groupRectangles(faces,3,Face.eps);
		}
		return faces;
	}

	// Groups overlapping detections, starting with those that overlap the most others
	public List<Face> groupResults(List<Face> inlist,int baseSize) {
		ArrayList<Face> outlist = new ArrayList<Face>();
		// Adjacency matrix of overlaps, with each detection counted as overlapping itself.
		int[][] graphMat = new int[inlist.size()][inlist.size()];
		// Check if NxN window overlaps with any other one
		for (int i=0; i<inlist.size(); i++) {
			graphMat[i][i] = 1;
			Face f1 = inlist.get(i);
			for (int j=i+1; j<inlist.size(); j++) {
				Face f2 = inlist.get(j);
				if (overlap(f1,f2,baseSize)) {
					graphMat[j][i]=graphMat[i][j]=1;
				}
			}
		}
		// Now put in a list, so that we can order by total overlap
		boolean[] deleted = new boolean[inlist.size()];
		// Pair orders larger counts first, so the queue yields the detections that overlap the
		// most others first.
		PriorityQueue<Pair> pq = new PriorityQueue<Pair>();
		for (int i=0; i<deleted.length; i++) {
			deleted[i] = false;
			int count = 0;
			for (int j=0; j<inlist.size(); j++) {
				count += graphMat[i][j];
			}
			Pair pair = new Pair(i,count);
			pq.add(pair);
		}
		// Group them together
		while (!pq.isEmpty()) {
			// This list holds at most one face, because all neighbours of a taken detection are
			// marked deleted along with it.
			ArrayList<Face> tmplist = new ArrayList<Face>();
			Pair p = pq.poll();
			if (deleted[p.getIndex()]==false) {
				deleted[p.getIndex()] = true;
				for (int j=0; j<inlist.size(); j++) {
					if (graphMat[p.getIndex()][j] > 0) {
						deleted[j] = true;
					}
				}
				tmplist.add(inlist.get(p.getIndex()));
			}
			if (tmplist.size() > 0)
				outlist.add(average(tmplist));
		}
		return outlist;
	}
	
	/**
	 * faces must not be empty, or the divisions give NaN.
	 */
	public static Face average(ArrayList<Face> faces) {
		double x=0,y=0,scale=0;
		for (int i=0; i<faces.size(); i++) {
			Face f = faces.get(i);
			x += f.getXOffset();
			y += f.getYOffset();
			scale += f.getScale();
		}
		x /= faces.size();
		y /= faces.size();
		scale /= faces.size();
		return new Face((int)x,(int)y,scale);
	}
	
	class Pair implements Comparable {
		private int index;
		private int count;
		
		public Pair(int i, int c) {
			index = i;
			count = c;
		}
		
		@Override
		public int compareTo(Object o) {
			if (!(o instanceof Pair)) {
				System.out.println("Class cast problem "+o.getClass());
				return 0;
			}
			Pair p = (Pair)o;
			// The order is reversed so that a higher count compares as smaller. A non-Pair
			// compares as equal.
			if (p.count > count)
				return 1;
			if (p.count < count) 
				return -1;
			return 0;
		}
		
		public int getIndex() { return index; }
		
		public String toString() {
			return "("+index+", "+count+")";
		}
		
	}
	
	/**
	 * The overlap is measured as a fraction of f1's square only, so overlap(a,b) and overlap(b,a)
	 * can differ.
	 */
	public boolean overlap(Face f1, Face f2, int baseSize) {
		double x1 = f1.getXOffset();
		double x2 = f2.getXOffset();
		// x-start value is the one which is bigger
		double x_start = x1 > x2 ? x1 : x2;
		// x-end value is the one which is smaller
		x1 = f1.getXOffset()+f1.getScale()*baseSize;
		x2 = f2.getXOffset()+f2.getScale()*baseSize;
		double x_end = x1 < x2 ? x1 : x2;
		// get overlap value
		double width = x_end - x_start;
		if (width <= 0)
			return false;
		// Do the same for the y-values
		x1 = f1.getYOffset();
		x2 = f2.getYOffset();
		double y_start = x1 > x2 ? x1 : x2;
		x1 = f1.getYOffset()+f1.getScale()*baseSize;
		x2 = f2.getYOffset()+f2.getScale()*baseSize;
		double y_end = x1 < x2 ? x1 : x2;
		double height = y_end - y_start;
		if (height <= 0)
			return false;
		// Get area
		double area = width*height;
		// For example, baseSize 24 at scale 1 gives 576; a 20x20 intersection gives 400/576, about
		// 0.69, which counts as overlapping.
		double fractionArea = area/(f1.getScale()*baseSize*f1.getScale()*baseSize);
		if (fractionArea > 0.50)
			return true;
		return false;
	}
	
	/**
	 * 
	 * @param haar - the full HAAR data structure  
	 * @param xOffset left offset of the test-rectangle from the top-left corner of the image
	 * @param yOffset top offset of the test-rectangle from the top-left corner of the image
	 * @param scale - full scalar for the rectangle sizing
	 * @return true if we think the results of the cascade test means that the image represents a human face.
	 */
	public boolean doCascade(HaarReader haar,
								int xOffset, int yOffset, double scale,
								boolean flip) {
		// The window size is truncated, so at scale 1.5 a 24 px base gives a 36 px window.
		int intW = (int)(haar.getWidth()*scale);
		int intH = (int)(haar.getHeight()*scale);
		
		if (cascadeListener != null) {
			cascadeListener.setSearchRect(xOffset, yOffset, intW, intH);
		}

		double normalisation = satSquared.getSumOfVals(
				xOffset, yOffset, xOffset + intW, yOffset + intH);
		double mean = sat.getSumOfVals(xOffset, yOffset, xOffset + intW, yOffset + intH);

		// The feature sums are divided by the window area below, e.g. 1/576 for a 24x24 window.
		final float inv_area = 1.0F/(intW*intH);

		mean /= (intW * intH);
		normalisation /= (intW * intH);

		// Variance of the window, turned into a standard deviation below
		normalisation -= mean*mean;

		if (normalisation > 0.) {
			normalisation = Math.sqrt( normalisation );
		} else {
			// A flat window has no positive variance. Using 1 avoids a zero or NaN threshold.
			normalisation = 1.;
		}

		// Now scan through all of the stages (each stage is a test
		// result for some cascade of rectangles).
		for ( int i=0; i<haar.size(); i++ ) {
			double stageSum = 0;
			HaarStage trees = haar.get(i);
			for ( int j=0; j<trees.size(); j++ ) {
				double sum = 0.;
				Tree tree = trees.get(j);
				Rect[] rects = tree.getFeature().getHidRects();
				boolean tilted = tree.getFeature().getTilt();
				int haarHeight = haar.getHidHeight();
				if (cascadeListener != null) {
					cascadeListener.clearRects();
				}
				for ( int k=0; k<rects.length; k++ ) {
					if (!tilted) {
						int x1,	y1;
						x1 = rects[k].getX1() + xOffset;
						if (flip) {
							// This mirrors the rectangle inside the hidden height: height 20, y=2,
							// h=5 gives 13 before the offset.
							y1 = haarHeight - rects[k].getY1() - rects[k].getHeight() + yOffset;
						} else {
							y1 = rects[k].getY1() + yOffset;
						}
						int width = rects[k].getWidth();
						int height = rects[k].getHeight();

						sum += sat.getSumOfVals( x1, y1, x1+width, y1+height) *
						rects[k].getWeight();
						
						if (cascadeListener != null) {
							cascadeListener.addRect(x1, y1, width, height, rects[k].getWeight());
						}
						
					} else {
						int x1, y1;
						
						if (flip) {
							y1 = haarHeight - rects[k].getY1() - rects[k].getHeight() - rects[k].getWidth() +yOffset;
							x1 = rects[k].getX1() + xOffset - rects[k].getHeight() + rects[k].getWidth();
						} else {
							y1 = rects[k].getY1()+yOffset;
							x1 = rects[k].getX1() + xOffset;
						}
						int width = rects[k].getWidth();
						int height = rects[k].getHeight();

						// In a flipped tilted rectangle, width and height swap roles.
						if (flip) {
							sum += satTilted.getSumOfTiltedVals(x1, y1, height, width)
								* rects[k].getWeight();
							if (cascadeListener != null) {
								cascadeListener.addTiltedRect(x1, y1, height, width, rects[k].getWeight());
							}
						} else {
							sum += satTilted.getSumOfTiltedVals(x1, y1, width, height)
								* rects[k].getWeight();
							if (cascadeListener != null) {
								cascadeListener.addTiltedRect(x1, y1, width, height, rects[k].getWeight());
							}
						}
					}
				}
				
				if (cascadeListener != null) {
					cascadeListener.drawRects();
					try {
						// This pauses 25 ms per tree while a listener is set, which slows a full
						// scan a great deal.
						Thread.sleep(25);
					} catch (InterruptedException e) {
						// Not at all important...
					}
				}
				
				
				sum *= inv_area;

				// Scaling the threshold by the standard deviation makes the test independent of
				// the window's contrast.
				double threshold = tree.getThreshold() * normalisation;

				if ( sum < threshold )
					stageSum += tree.getLeft_val();
				else
					stageSum += tree.getRight_val();

			}

			// The first stage that falls below its threshold rejects the window, so later stages
			// only run on windows that passed every earlier one.
			if (stageSum < trees.getThreshold())
			{
				return false;
			}
		}

		return true;


	}
	
}
