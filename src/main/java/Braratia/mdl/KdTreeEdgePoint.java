/*
 * A tree point carrying derivative EdgeData that matches only other edge points whose EdgeData
 * match.
 */
package Braratia.mdl;

public class KdTreeEdgePoint extends KdTreePoint {
	
	public KdTreeEdgePoint(double[] pos, double fx, double fy, double fxx, double fyy, double fxy) {
		super(pos, new EdgeData(fx, fy, fxx, fyy, fxy));
	}

	public boolean matches(KdTreePoint p) {
		if (p == null) return false;
		
		// Any other point type is rejected.
		if (p instanceof KdTreeEdgePoint) {
			EdgeData d1 = (EdgeData)data;
			EdgeData d2 = (EdgeData)p.data;
			return d1.match(d2);
		}
		return false;
	}
}
