package Braratia.haar;

/**
 * A weighted rectangle of a Haar feature: top-left corner (x1, y1), width, height and weight.
 * For a tilted feature, width runs down-right and height down-left from the top corner.
 */
public class Rect {

	private int x1, y1, width, height;
	private double weight;

	public Rect(int x, int y, int w, int h) {
		this(x, y, w, h, 0.0);
	}

	public Rect(int x, int y, int w, int h, double weight) {
		this.x1 = x;
		this.y1 = y;
		this.width = w;
		this.height = h;
		this.weight = weight;
	}

	public int getX1() {
		return x1;
	}

	public int getY1() {
		return y1;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public double getWeight() {
		return weight;
	}

	@Override
	public String toString() {
		return x1 + " " + y1 + " " + width + " " + height + " " + weight;
	}
}
