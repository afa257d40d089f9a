package Braratia.haar;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The SAT class represents a Summed Area Table for the given
 * image data, to allow for easy calculation of regional total
 * intensities.
 */
public class SAT {

	// The summed area table and the width and height of the source image
	private double[][] table;
	/**
	 * table is indexed [x][y] and sized to the image. maxX and maxY are pixel counts, not last
	 * indices.
	 */
	private int maxX; 
	private int maxY; 
	private BufferedImg orig;
	private double maxComp;
	boolean tilted = false;
	
	/**
	 * Builds the upright summed area table of the given image.
	 */	
	public SAT(BufferedImg src){
		tilted = false; 
		orig = src;	
		maxX = orig.maxX();
		maxY = orig.maxY();
		table = new double[maxX][maxY];
		SummedAreaGeneration();
	}	

	/**
	 * Builds the upright summed area table of the given image.
	 * @param squared Whether to sum the squared pixel values 
	 */	
	public SAT(BufferedImg src, boolean squared){
		tilted = false; 
		orig = src;	
		maxX = orig.maxX();
		maxY = orig.maxY();
		table = new double[maxX][maxY];
		SummedAreaGeneration(squared);
	}	
	
	/**
	 * Builds the upright or the tilted summed area table of the given image.
	 * @param squared Whether to sum the squared pixel values (upright table only) 
	 * @param tilted Whether to build the tilted (45 degree) table 
	 */	
	public SAT(BufferedImg src, boolean squared, boolean tilted){
		orig = src;	
		maxX = orig.maxX();
		maxY = orig.maxY();
		table = new double[maxX][maxY];
		this.tilted = tilted;
		if (!this.tilted)
			SummedAreaGeneration(squared);
		else 
			generateTilted();
	}	
	
	/**
	 * Stores a value in the table, ignoring coordinates out of range.
	 * @param x The X-coordinate 
	 * @param y The Y-coordinate 
	 * @param newVal The value to place at (x,y) in the table 
	 */	
	private void setVal(int x, int y, double newVal){
		if (x < 0 || x > maxX || y < 0 || y > maxY){
			return;
		}
		table[x][y] = newVal;
	}

	/**
	 * Reads a value from the table; coordinates out of range give 0.
	 * @param x The X-coordinate 
	 * @param y The Y-coordinate 
	 * @return The value at (x,y) in the table 
	 */	
	private double getVal(int x, int y){
		// Reads outside the image give 0, so corners at index -1 need no special case in the sum
		// methods. In the tilted table, row -1 at x holds the same pixels as row 0 at x - 1.
		if (x < 0)		return 0; 
		if (y < 0)		return tilted ? getVal(x + y, 0) : 0;
		if (x >= maxX)	return 0;
		if (y >= maxY)  return 0;	
		return table[x][y];
	}
	
	/**
	 * Builds the upright table of plain pixel values.
	 */	
	private void SummedAreaGeneration(){
		SummedAreaGeneration(false);
	}
	
	/**
	 * Builds the upright table: row sums first, then column sums.
	 * @param squared Whether to sum the squared pixel values 
	 */	
	private void SummedAreaGeneration(boolean squared){
		if (squared) {
			for (int y = 0; y < orig.maxY(); y++) {
				setVal(0, y, (orig.getVal(0, y).getDoubleVal() * orig.getVal(0, y).getDoubleVal()));
				for (int x = 1; x < orig.maxX(); x++) {
					setVal(x, y, (orig.getVal(x, y).getDoubleVal() * orig.getVal(x, y).getDoubleVal()) + getVal(x - 1, y));
				}
			}
		} else {
			for (int y = 0; y < orig.maxY(); y++) {
				setVal(0, y, orig.getVal(0, y).getDoubleVal());
				for (int x = 1; x < orig.maxX(); x++) {
					setVal(x, y, orig.getVal(x, y).getDoubleVal() + getVal(x - 1, y));
				}
			}
		}
		for (int x = 0; x < orig.maxX(); x++) {
			for (int y = 1; y < orig.maxY(); y++) {
				setVal(x, y, getVal(x, y) + getVal(x, y - 1));
			}
		}
	}
	
	
	/**
	 * Builds the tilted (45 degree) table in a downward and then an upward pass.
	 */		
	private void generateTilted(){
		
		// The first row holds the pixels alone. The downward pass builds each cell from the row
		// above and the cell to its left. The upward pass then reads row y + 1, which must already
		// be final, so the passes have to run in this order.
		for (int x = 0; x < orig.maxX(); x++)
			setVal(x, 0, orig.getVal(x, 0).getDoubleVal());
		
		for (int y = 1; y < orig.maxY(); y++) {
			setVal(0, y, orig.getVal(0, y).getDoubleVal());
			setVal(1, y, orig.getVal(1, y).getDoubleVal() + getVal(0, y - 1) + getVal(0, y));
			
			for (int x = 2; x < orig.maxX(); x++) {
				setVal(x, y, orig.getVal(x, y).getDoubleVal() + 
						getVal(x - 1, y - 1) + getVal(x - 1, y) -
						getVal(x - 2, y - 1));
			}
		}
		
		for (int y = orig.maxY() - 2; y >= 0; y--) {
			for (int x = orig.maxX() - 1; x > 1; x--) {
 				setVal(x, y, getVal(x, y) + getVal(x - 1, y + 1) - getVal(x - 2, y));
			}
			setVal(1, y, getVal(1, y) + getVal(0, y + 1));
		}
	}
	
	/**
	 * Sum of the pixel values in the upright rectangle from
	 * (startX, startY) inclusive to (endX, endY) exclusive.
	 * @param startX The starting pixel's x-coordinate 
	 * @param startY The starting pixel's Y-coordinate 
	 * @param endX	The ending pixel's x-coordinate 
	 * @param endY The ending pixel's Y-coordinate 
	 * @return double The sum of the pixel values in the rectangle
	 */		
	public double getSumOfVals(int startX, int startY, int endX, int endY){
		// Start is inclusive and end is exclusive. On the 2 x 2 example, (0, 0) to (2, 2) reads
		// only the cell at (1, 1), which is 10. Equal start and end give 0.
		double p1 = getVal(startX - 1, startY - 1), p2 = getVal(startX - 1, endY - 1),
				p3 = getVal(endX - 1, endY - 1), p4 = getVal(endX - 1, startY - 1);
		return p1 + p3 - p2 - p4;
	}
	
	/**
	 * Sum of the pixel values in the tilted rectangle, read from the tilted table 
	 * @param x 		X-coordinate of the top corner 
	 * @param y			Y-Coordinate of the top corner 
	 * @param w 		Width along the down-right diagonal 
	 * @param h 		Height along the down-left diagonal 
	 * @return double 	Sum of values of the tilted rectangle 
	 */
	public double getSumOfTiltedVals(int x, int y, int w, int h) {
		double p1 = getVal(x - 1, y - 1);
		double p2 = getVal(x + w - 1, y + w - 1);
		double p3 = getVal(x - h - 1, y + h - 1); 
		double p4 = getVal(x + w - h - 1, y + w + h - 1);
		// The result is halved to match the halving in sumOfTiltedVals, so main can compare the
		// two.
		return .5 * (p2 + p3 - p1 - p4);
	}
	
	/**
	 * Sums the pixel values of an upright rectangle directly from the image 
	 * @param x X-coordinate of the top left corner 
	 * @param y Y-coordinate of the top left corner  
	 * @param w Width 
	 * @param h Height  
	 * @return double The summed value  
	 */		
	public static double sumOfVals(BufferedImg img, int x, int y, int w, int h) {
		// Direct reference sum over w x h pixels, without the table.
		double sum = 0;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				sum += img.getVal(i, j).getDoubleVal();
			}
		}
		return sum;
	}
	
	/**
	 * Sums the pixel values of a tilted rectangle directly from the image 
	 * @param x X-coordinate of the top corner 
	 * @param y Y-coordinate of the top corner  
	 * @param w Width along the down-right diagonal 
	 * @param h Height along the down-left diagonal  
	 * @return double The summed value  
	 */		
	public static double sumOfTiltedVals(BufferedImg img, int x, int y, int w, int h) {
		// Sums the w x h pixels on the diagonal lattice plus the w x h pixels one row lower that
		// fill the gaps between and left of them, then halves the total, as the table does. For
		// w = h = 2, that is 4 + 4 = 8 pixels.
		double sum = 0;
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				int X = x + i - j;
				int Y = y + i + j;
				sum += img.getVal(X, Y).getDoubleVal();
			}
		}
		for (int i = -1; i < w - 1; i++) {
			for (int j = 0; j < h; j++) {
				int X = x + i - j;
				int Y = y + 1 + i + j;
				sum += img.getVal(X, Y).getDoubleVal();
			}
		}
		return sum * .5;
	}
	
	/**
	 * Accessor method for the max x-coordinate of the image
	 * @return int The max x-coordinate of the image
	 */
	public int getMaxX() {
		// Last valid index, one less than the pixel count.
		return maxX - 1;
	}
	
	/**
	 * Accessor method for the max y-coordinate of the image
	 * @return int The max y-coordinate of the image
	 */	
	public int getMaxY() {
		return maxY - 1;
	}
	
	/**
	 * Compares table sums with directly computed sums for random
	 * tilted and upright rectangles of the given image.
	 */		
	public static void main(String[] args) {
		try {
			File file = new File(args[0]);
			System.out.println("Reading image " + args[0]);
			BufferedImage bimg = ImageIO.read(file);
			BufferedImg img = new BufferedImg(bimg);
			
			
			SAT sat = new SAT(img, false, true);
			
			for (int i = 0; i < 10; i++) {
				// A draw outside the image is retried by decrementing i. In the tilted case, the
				// left corner x - h and the bottom corner y + w + h must both stay inside.
				int x = (int)(Math.random() * (img.getWidth() - 1));
				int y = (int)(Math.random() * (img.getHeight() - 1));
				int h = (int)(Math.random() * (img.getHeight() - 1 - y));
				int w = (int)(Math.random() * 
						(img.getWidth() - 1 - x - h)); 
				if (w < 0 || h < 0 || x - h < 0 
						|| x + w >= img.getWidth() 
						|| y + w + h >= img.getHeight()) 
					i--;
				else {
					System.out.println("titled (" + x + ", " + y + ")-(" + 
							w + ", " + h + ") = (" + 
							sat.getSumOfTiltedVals(x, y, w, h) + 
							", " + sumOfTiltedVals(img, x, y, w, h) 
							+ ")");
				}
			}
			

			sat = new SAT(img);
			
			for (int i = 0; i < 10; i++) {
				int x = (int)(Math.random() * (img.getWidth() - 1));
				int y = (int)(Math.random() * (img.getHeight() - 1));
				int h = (int)(Math.random() * (img.getHeight() - 1 - y));
				int w = (int)(Math.random() * 
						(img.getWidth() - 1 - x)); 
				if (w < 0 || h < 0)
					i--;
				else {
					System.out.println("(" + x + ", " + y + ")-(" + 
							w + ", " + h + ") = (" + 
							sat.getSumOfVals(x, y, x + w, y + h) + 
							", " + sumOfVals(img, x, y, w, h) 
							+ ")");
				}
			}
		} catch (Exception e) { System.out.println(e); }
	}
}
