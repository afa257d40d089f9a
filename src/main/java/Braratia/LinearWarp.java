/*
 * Builds a per-pixel displacement field for an image warp from matched control points.
 * interpolate(n, dest, source, borders) stores the point pairs and can add 24 border anchors. It
 * then Delaunay-triangulates one of the two point sets and scan-converts each triangle over the
 * dest-side width by height grid. For each covered pixel it writes into the inherited xshift and
 * yshift the offset to that pixel's linearly interpolated source position. The two-arg constructor
 * must allocate those arrays first, and interpolate must succeed before drawTess or the no-arg
 * interpolate, because both read outputTess and the point arrays.
 */
package Braratia;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public class LinearWarp extends Warp
{
  /**
   * Paired by index: inputPoints[i] comes from dest and lies in the width by height grid, and
   * outputPoints[i] comes from source and lies in the twidth by theight grid.
   */
  Point2D.Float inputPoints[], outputPoints[];
  /**
   * Triangles whose v holds vertex indices into both point arrays; walks over them begin at index
   * 1 and stop at the first triangle with v[0] == -1.
   */
  DelaunayTriangle outputTess[];
  /**
   * When true the dest-side points are triangulated, otherwise the source-side ones; the same
   * index triples then join the matching points on the other side.
   */
  boolean reverse;

  public LinearWarp()
  {
    System.out.println("L");
    inputPoints = outputPoints = null;
    outputTess = null;
    theight = twidth=0;
  }
  public LinearWarp( int w, int h, int W, int H, boolean r)
  {
    System.out.println("L");
    width = w; height = h; twidth = W; theight = H;
    // One shift per pixel of the width by height grid, indexed x + y*width and filled by
    // renderTriangle.
    xshift = new float[width*height];
    yshift = new float[width*height];
    inputPoints = outputPoints = null;
    outputTess = null;
    reverse = r;
  }

  /**
   * Returns false when the triangulation is null, and then renders nothing; on success every
   * triangle has been written into xshift and yshift.
   */
  public boolean interpolate(int n, Point2D.Float dest[], Point2D.Float source[], boolean borders)
  {
    int w = twidth, h = theight;
	int m;
    /* add points along the image borders */
    if ( borders )
      m = n+24;
    else
      m = n;
    // With borders, 24 anchors follow the n caller points, six per image edge, each scaled to its
    // own grid so the frame of one image maps onto the frame of the other.
    inputPoints = new Point2D.Float[m];
    outputPoints = new Point2D.Float[m];
    int i;
    for ( i = 0; i < n; i++ )
	{
      inputPoints[i] = new Point2D.Float(dest[i].x, dest[i].y);
      outputPoints[i] = new Point2D.Float(source[i].x, source[i].y);
	}
    if ( borders  )
	{
      // Anchor spacing is a sixth of each dimension, e.g. width 600 gives XSplit 100 and input
      // anchors at x = 0, 100, ..., 500 on rows 0 and 599.
      int xSplit = w/6, ySplit = h/6;
      int XSplit = width/6, YSplit = height/6;
      for ( i = 0; i < 6; i++ )
	  {
	inputPoints[n+i]    = new Point2D.Float(i*XSplit, 0);
	inputPoints[n+i+6]  = new Point2D.Float(i*XSplit, height-1);
	outputPoints[n+i]   = new Point2D.Float(i*xSplit, 0);
	outputPoints[n+i+6] = new Point2D.Float(i*xSplit, h-1);
	inputPoints[n+i+12]  = new Point2D.Float(0, i*YSplit);
	inputPoints[n+i+18]  = new Point2D.Float(width-1, i*YSplit);
	outputPoints[n+i+12] = new Point2D.Float(0, i*ySplit);
	outputPoints[n+i+18] = new Point2D.Float(w-1, i*ySplit);
	inputPoints[n+12] = new Point2D.Float(width-1, height-1);
	outputPoints[n+12] = new Point2D.Float(w-1, h-1);
      }
    }
	
    boolean okflag = false;
    TessGen T = new TessGen();
    // Only the chosen set goes to delaunay, with the point count and that grid's extent less 10 on
    // each side; the resulting index triples are reused unchanged for both sets.
    if ( reverse )
      outputTess = T.delaunay( inputPoints,m, 10, width-10, 10, height-10);
    else 
      outputTess = T.delaunay( outputPoints,m, 10, w-10, 10, h-10);

    okflag = (outputTess != null);
	
    if ( okflag ) interpolate();

    return okflag;
  }

  /**
   * Needs a successful interpolate first; it draws each triangle's edges at the dest-side
   * coordinates, truncated to int, onto the BufferedImage made by Transformer and returns it.
   */
  public Image drawTess( Image img )
  {
    BufferedImage bimg = Transformer.ImageToBufferedImage( img, null );
    Graphics g = bimg.getGraphics();
    Point2D.Float old[] = new Point2D.Float[3];
    int i;
    for ( int k = 0; k < 3; k++ ) old[k] = new Point2D.Float();
    g.setColor( Color.red );
    i = 1;
    while ( outputTess[i].v[0] != -1 )
	{
      old[0].x = inputPoints[outputTess[i].v[0]].x;
      old[0].y = inputPoints[outputTess[i].v[0]].y;
      old[1].x = inputPoints[outputTess[i].v[1]].x;
      old[1].y = inputPoints[outputTess[i].v[1]].y;
      old[2].x = inputPoints[outputTess[i].v[2]].x;
      old[2].y = inputPoints[outputTess[i].v[2]].y;
      g.drawLine( (int)old[0].x, (int)old[0].y, (int)old[1].x, (int)old[1].y );
      g.drawLine( (int)old[1].x, (int)old[1].y, (int)old[2].x, (int)old[2].y );
      g.drawLine( (int)old[0].x, (int)old[0].y, (int)old[2].x, (int)old[2].y );
      i++;
    }
    return bimg;
  }

  /**
   * The arguments are crossed against renderTriangle's parameter names: source-side points arrive
   * as oldp and dest-side points as newp, so scanning runs over the width by height grid and each
   * pixel records where in the source it comes from.
   */
  int interpolate(  )
  {
    Point2D.Float old[] = new Point2D.Float[3];
    Point2D.Float newp[] = new Point2D.Float[3];
    int i;
    for ( int k = 0; k < 3; k++ )
	{
      old[k] = new Point2D.Float();
      newp[k] = new Point2D.Float();
    }
    i = 1;
    while ( outputTess[i].v[0] != -1 )
	{
      old[0].x = inputPoints[outputTess[i].v[0]].x;
      old[0].y = inputPoints[outputTess[i].v[0]].y;
      old[1].x = inputPoints[outputTess[i].v[1]].x;
      old[1].y = inputPoints[outputTess[i].v[1]].y;
      old[2].x = inputPoints[outputTess[i].v[2]].x;
      old[2].y = inputPoints[outputTess[i].v[2]].y;
      newp[0].x = outputPoints[outputTess[i].v[0]].x;
      newp[0].y = outputPoints[outputTess[i].v[0]].y;
      newp[1].x = outputPoints[outputTess[i].v[1]].x;
      newp[1].y = outputPoints[outputTess[i].v[1]].y;
      newp[2].x = outputPoints[outputTess[i].v[2]].x;
      newp[2].y = outputPoints[outputTess[i].v[2]].y;
      renderTriangle( newp, old );
      i++;
    }
    return 1;
  }

    /**
     * Scan-converts triangle newp row by row and, for each pixel inside the grid, stores the
     * offset to the affinely matching point of triangle oldp; pixels shared with an earlier
     * triangle are overwritten.
     */
    void renderTriangle( Point2D.Float oldp[], Point2D.Float newp[])
    {
      int      min, mid, max;
      int      left, right;
      int      leftX, rightX;
      int      leftStep, rightStep;
      int      leftInc1, leftInc2, rightInc1, rightInc2;
      int      bresenhamLeft, bresenhamRight;
      int      oldPixel;
      int      yTop, yMid, yBottom;
      float      det;
      float        minY, maxY;
      Point2D.Float     oldleft, oldright, newleft, newright;
      Vector2D    oldXIncr, oldYIncr;
      Vector2D    oldLeft, oldRight;
      Vector2D    oldScan;
      Vector2D    newScan;
      float    visibleArea;
	  
      oldScan = new Vector2D(0,0);
      for ( int i = 0; i < 3; i++ )
	{
	  // Any null vertex makes the whole triangle a no-op.
	  if (( oldp[i] == null ) || ( newp[i] == null) ) return;
	}
	
      /* find top, middle and bottom vertices */
      minY = maxY = newp[0].y;
      min = 0;
      max = 0;

      // The indices sum to 0+1+2 = 3, so mid follows once min and max are known; on ties the
      // earlier index is kept.
      for ( int i = 1; i < 3; i++ ) {
	if ( (float)newp[i].y > maxY ) {
	  maxY = newp[i].y;
	  max = i;
	} else if ( (float)newp[i].y < minY ) {
	  minY = newp[i].y;
	  min = i;
	}
      }
      // Both stay 0 only when all three y values are equal, so a fixed order is forced to keep mid
      // distinct from the others.
      if ( max == min ) { max = 2; min = 0; }
      mid = 3 - max - min;
	  
      /* initialize bounds to point at first vertex */
        leftX = rightX = Math.round( (float)newp[min].x );
	oldLeft = new Vector2D( (float)oldp[min].x, (float)oldp[min].y );
	oldRight = new Vector2D( (float)oldp[min].x, (float)oldp[min].y );

	yTop = Math.round( (float)minY );
	yMid = Math.round( (float)newp[mid].y );
	yBottom = Math.round( (float)maxY );

	/* decide which of mid and max lies on the left edge */
	if (((float)newp[mid].x-(float)newp[min].x)*((float)newp[max].y-(float)newp[min].y) < ((float)newp[max].x-(float)newp[min].x)*((float)newp[mid].y-(float)newp[min].y)) {
	  // Reached when the cross product of mid-min and max-min is negative, i.e. mid lies left of
	  // the min-to-max edge, e.g. min (0,0), max (0,10), mid (-5,5) gives -50 < 0.
	  left=mid; right=max;
	}
	else {
	  left=max; right=mid;
	}
    oldleft = new Point2D.Float((float)oldp[left].x-(float)oldp[min].x, (float)oldp[left].y-(float)oldp[min].y);
       oldright = new Point2D.Float((float)oldp[right].x-(float)oldp[min].x, (float)oldp[right].y-(float)oldp[min].y);
       newleft = new Point2D.Float((float)newp[left].x-(float)newp[min].x, (float)newp[left].y-(float)newp[min].y);
       newright = new Point2D.Float((float)newp[right].x-(float)newp[min].x, (float)newp[right].y-(float)newp[min].y);
    // Because left and right are picked by orientation, det is never positive, so -det is twice
    // the triangle's area. For example, left (-5,5) and right (0,10) relative to min give det -50.
    // Near-flat triangles under 0.01 are skipped, which also keeps the divisions below away from
    // zero.
    det = (float)(newleft.x*newright.y - newleft.y*newright.x);
    visibleArea = -det;
    if (visibleArea < .01) return;
    
    /* change of the source position per unit step in x and in y of the target */
    oldXIncr = new Vector2D((float) ((oldleft.x*newright.y - oldright.x*newleft.y)/det),
			     (float) ((oldleft.y*newright.y - oldright.y*newleft.y)/det));
    oldYIncr = new Vector2D((float) ((-oldleft.x*newright.x + oldright.x*newleft.x)/det),
			     (float) ((-oldleft.y*newright.x + oldright.y*newleft.x)/det));
    leftStep  = ((float)newp[left].x > (float)newp[min].x) ? 1 : -1;
    leftInc1   = Math.abs( Math.round( (float)newp[left].x ) - 
			   Math.round( (float)newp[min].x )
			   );
    leftInc2   = Math.abs( Math.round( (float)newp[left].y ) -
			     Math.round( (float)newp[min].y )
			     );
    // Integer edge walker: Inc1 is the edge's |dx| and Inc2 its |dy| in rounded pixels, and the
    // error term decides how many x steps each row takes.
    bresenhamLeft = 2*leftInc1 - leftInc2;
	
    rightStep = ((float)newp[right].x > (float)newp[min].x) ? 1 : -1;
    rightInc1  = Math.abs(  Math.round( (float)newp[right].x ) -
			    Math.round( (float)newp[min].x )
			    );
    rightInc2  = Math.abs(  Math.round( (float)newp[right].y ) -
			    Math.round( (float)newp[min].y )
			    );
    bresenhamRight = 2*rightInc1 - rightInc2;
	
    newScan = new Vector2D(0,0);
    for ( newScan.y = yTop;
	  (((int)newScan.y <= yBottom) && (newScan.y < height));
	  newScan.y++ ) {

	 // At the mid row, whichever edge ended at mid restarts from mid toward max, with its x,
	 // source position and error term reset; with a flat top this happens on the first row.
	 if ( newScan.y == yMid )
	  {
		if ( left == mid )
		{
		leftX = Math.round( (float)newp[left].x );
		oldLeft = new Vector2D( (float)oldp[left].x, (float)oldp[left].y );
		leftStep = ((float)newp[max].x > (float)newp[left].x) ? 1 : -1;
		leftInc1   = Math.abs(  Math.round( (float)newp[max].x ) -
				 Math.round( (float)newp[left].x )
			     );
		leftInc2   = Math.abs( Math.round ( (float)newp[max].y )-
					  Math.round( (float)newp[left].y )
			   );
		bresenhamLeft = 2*leftInc1 - leftInc2;
		}
		else
		{
		rightX = Math.round( (float)newp[right].x );
		oldRight = new Vector2D( (float)oldp[right].x, (float)oldp[right].y );
		rightStep = ((float)newp[max].x > (float)newp[right].x) ? 1 : -1;
		rightInc1   = Math.abs(  Math.round( (float)newp[max].x ) -
				 Math.round( (float)newp[right].x )
			     );
		rightInc2   = Math.abs( Math.round ( (float)newp[max].y )-
					  Math.round( (float)newp[right].y )
			   );
		bresenhamRight = 2*rightInc1 - rightInc2;
		}
	  }
	  // Rows above the grid are not filled, but the edge updates below still run so both edges
	  // reach row 0 at the right place.
	  if ( newScan.y >= 0 )
	  {
            oldScan.x = oldLeft.x;
            oldScan.y = oldLeft.y;
            // Columns left of 0 still advance oldScan, so the first visible pixel gets its proper
            // source position; a column at width or beyond ends the span.
            for ( newScan.x = leftX;
		(((int)newScan.x <= rightX) && !(newScan.x >= width));
		newScan.x++ ) {
		  if ( newScan.x >= 0 ) {
			 oldPixel = Math.round( (float)newScan.x ) +
			  Math.round((float)newScan.y )*width;
		     // Offset from pixel to source point, e.g. pixel (10,20) mapped to (12.5,19) stores
		     // 2.5 and -1.
		     xshift[oldPixel] = (float)oldScan.x - (float)newScan.x;
		     yshift[oldPixel] = (float)oldScan.y - (float)newScan.y;
		  }
		  oldScan.x = oldScan.x + oldXIncr.x;
                  oldScan.y = oldScan.y + oldXIncr.y;
		}
	  }
	  // One row down shifts each edge's source point by oldYIncr; the x steps below then add
	  // oldXIncr per pixel the edge moves sideways.
	  oldLeft.x = oldLeft.x + oldYIncr.x;
	  oldLeft.y = oldLeft.y + oldYIncr.y;	  
	  oldRight.x = oldRight.x + oldYIncr.x;
	  oldRight.y = oldRight.y + oldYIncr.y;	  

	  // Example dx 3, dy 1: the term starts at 5 and becomes 11, and the loop subtracts 2 three
	  // times, so leftX moves 3 per row; with dx 1, dy 2 it moves once every second row. Edges
	  // with no rows are skipped because the loop could never end.
	  if ( leftInc2 > 0 )
	    {
		   bresenhamLeft += 2*leftInc1;
		   while ( bresenhamLeft >= 2*leftInc1 ) {
         	bresenhamLeft -= 2*leftInc2;
			leftX += leftStep;
		    oldLeft.x = oldLeft.x + oldXIncr.x*leftStep;
	        oldLeft.y = oldLeft.y + oldXIncr.y*leftStep;
	    }
	  }
	  if ( rightInc2 > 0 )
	  {
		 bresenhamRight += 2*rightInc1;
		 while ( bresenhamRight >= 2*rightInc1 ) {
         	bresenhamRight -= 2*rightInc2;
			rightX += rightStep;
		    oldRight.x = oldRight.x + oldXIncr.x*rightStep;
	        oldRight.y = oldRight.y + oldXIncr.y*rightStep;
		}
	  }
      }	
    }
}
