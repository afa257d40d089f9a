package Braratia;

import org.jogamp.vecmath.Matrix3f;

/**
 * A 3x3 float matrix, get(i,j) and set(i,j,v) by row and column; vecmath does the work.
 */
public class Matrix3 extends Matrix3f {

	public Matrix3() {
		super();
	}

	public float get(int i,int j) {
		return getElement(i,j);
	}

	public void set(int i,int j,float v) {
		setElement(i,j,v);
	}

	/* Sets the nine elements row by row */
	public void set(float m00,float m01,float m02,float m10,float m11,float m12,float m20,float m21,float m22) {
		set(new float[] {m00,m01,m02,m10,m11,m12,m20,m21,m22});
	}

	/* Inverts this matrix in place */
	public void inverse() {
		invert();
	}

	/* The determinant */
	public float magnitude() {
		return determinant();
	}
}
