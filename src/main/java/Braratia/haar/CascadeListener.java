/*
 * Receives scored upright and tilted rectangles and the search area, and calls to clear and redraw
 * them.
 */
package Braratia.haar;

public interface CascadeListener 
{
	public void clearRects(); 
	public void drawRects();
	public void addRect(int x, int y, int w, int h, double s);
	public void addTiltedRect(int x, int y, int w, int h, double s);
	public void setSearchRect(int x, int y, int w, int h);
}
