/*
 * Pairs an integer position with a float distance in a plain holder with public fields.
 */
package Geodesic;

class Candidate {
	public int position;
	public float distance;

	public Candidate( int pos, float dist ) {
		position = pos;
		distance = dist;
	}
}
