/*
 * Declares a comparable element that can report and change its integer location.
 */
package Braratia.multifilter;

public interface PQplusElement extends Comparable
	{
	public int getLocation();
	public void setLocation(int location);
	}
