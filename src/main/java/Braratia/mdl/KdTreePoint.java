/*
 * Pairs a coordinate array with payload data; base points match every point.
 */
package Braratia.mdl;

public class KdTreePoint {
	public double[] pos;
	public Object data;

	public KdTreePoint(double[] pos, Object data) {
		this.pos = pos;
		this.data = data;
	}

	public boolean matches(KdTreePoint point) {
		return true;
	}
}
