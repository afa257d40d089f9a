package Braratia;

import org.jogamp.vecmath.Vector3f;

/**
 * A 3-vector of floats with public x, y, z (vecmath does the work).
 */
public class Vector3 extends Vector3f {

	public Vector3() {
		super();
	}

	public Vector3(float x,float y,float z) {
		super(x,y,z);
	}

	/* Returns m times this vector; this vector is left unchanged */
	public Vector3 transform(Matrix3 m) {
		Vector3 v = new Vector3(x,y,z);
		m.transform(v);
		return v;
	}
}
