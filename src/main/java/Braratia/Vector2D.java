package Braratia;

import org.jogamp.vecmath.Vector2f;

/**
 * A 2-vector of floats with public x and y (vecmath does the work).
 */
public class Vector2D extends Vector2f {

	public Vector2D(float x,float y) {
		super(x,y);
	}
}
