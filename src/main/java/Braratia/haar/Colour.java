package Braratia.haar;

import java.awt.Color;

/**
 * An RGB value whose channels may run past 255, so that BufferedImg can sum areas in it.
 * The grey level that the summed area tables add up is its luminance.
 */
public class Colour {

	private int red, green, blue;

	/** Black, the value of a pixel outside the image. */
	public Colour() {
	}

	public Colour(Color c) {
		red = c.getRed();
		green = c.getGreen();
		blue = c.getBlue();
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public void setRed(int red) {
		this.red = red;
	}

	public void setGreen(int green) {
		this.green = green;
	}

	public void setBlue(int blue) {
		this.blue = blue;
	}

	/** The grey level, 0.299 R + 0.587 G + 0.114 B. */
	public double getDoubleVal() {
		return 0.299 * red + 0.587 * green + 0.114 * blue;
	}
}
