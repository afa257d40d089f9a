package Braratia.oesf;

import Braratia.BigMat;
import Braratia.Vector3;

import java.util.ArrayList;

/**
 * A template of 3D points, posed by a scaled rotation and a shift and projected to 2D by ORASM3D.
 */
public class Template3D
	{
	ArrayList<Vector3> points = new ArrayList<Vector3>();

	/** Makes this a deep copy of t. */
	public void copy(Template3D t)
		{
		points = new ArrayList<Vector3>();
		for (Vector3 p : t.points)
			points.add(new Vector3(p.x, p.y, p.z));
		}

	/** Moves each point p to s*R*p + T, R being 3 x 3 as BigMat.multiply applies it. */
	public void transform(BigMat R, double[] T, double s)
		{
		for (Vector3 p : points)
			{
			double[] q = R.multiply(new double[] {p.x, p.y, p.z});
			p.set((float) (s*q[0] + T[0]), (float) (s*q[1] + T[1]), (float) (s*q[2] + T[2]));
			}
		}
	}
