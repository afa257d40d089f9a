/*
 * A square detection box whose top-left is at (xOffset, yOffset) and whose side is width times
 * scale. The static width of 20 and tolerance eps of 0.2 are shared by every instance and by the
 * grouping code.
 */
package Braratia.haar;

/*
 * Encapsulate the notion of a Face Rectangle
 */

public class Face
{
	public int xOffset;
	public int yOffset;
	public double scale;
	public static double eps = 0.2;
	public static int width = 20;


	public Face(int xOffset, int yOffset, double scale)
	{
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.scale = scale;
	}

	public int getXOffset()
	{
		return xOffset;
	}

	public int getYOffset()
	{
		return yOffset;
	}

	public double getScale()
	{
		return scale;
	}
	
	public String toString()
	{
		return "xOffset: "+xOffset+"\n"
			   +"yOffset: "+yOffset+"\n"
			   +"scale: "+scale+"\n";
	}
           
	// Similar if all edges lie within a fraction of the smaller face size
    
	public boolean equals (Object o)
	{
		if ( !(o instanceof Face) )
		{
			return false;
		}
		else
		{
			Face r2 = (Face) o;
			
			// With scales 1 and 2, delta is 0.2*1*20 = 4, so each of the four edges may differ by
			// up to 4 pixels.
			double delta = eps * Math.min(scale,r2.scale) * width;
			return ( Math.abs( xOffset - r2.xOffset ) <= delta &&
					 Math.abs( yOffset - r2.yOffset ) <= delta &&
					 Math.abs( (xOffset+scale*width) - (r2.xOffset+r2.scale*width) ) <= delta &&
					 Math.abs( (yOffset+scale*width) - (r2.yOffset+r2.scale*width) ) <= delta );
		}
		
	}
	
	public int hashCode ()
	{
		int hash = 5;
		hash = 89*hash + this.xOffset;
		hash = 89*hash + this.yOffset;
	    // Folds the 64-bit scale bits into an int the same way Double.hashCode does.
	    hash = 89*hash + (int) (Double.doubleToLongBits(this.scale) ^ (Double.doubleToLongBits(this.scale) >>> 32));
		return hash;
	}
}
