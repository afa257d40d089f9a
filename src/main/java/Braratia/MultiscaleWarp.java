package Braratia;

import java.awt.geom.Point2D;

/**
 * Dense warp whose shifts are set at the control points and filled in between from coarse to
 * fine; MultiscaleWarpRB is the same with a similarity fit in front.
 */
public class MultiscaleWarp extends Warp {

	public MultiscaleWarp(int w,int h) {
		this(w,h,w,h);
	}

	public MultiscaleWarp(int w,int h,int tw,int th) {
		width = w;
		height = h;
		twidth = tw;
		theight = th;
		xshift = new float[width*height];
		yshift = new float[width*height];
	}

	/**
	 * Pixel src[i], rounded, gets the position dst[i]; with borders the image edges map onto the
	 * edges of the twidth x theight image. The other pixels are filled coarse to fine.
	 */
	@Override
	public boolean interpolate(int n, Point2D.Float src[],Point2D.Float dst[],boolean borders) {
		MultiscaleWarpRB fill = new MultiscaleWarpRB(width,height);
		if (borders) {
			for (int y=0;y<height;y++) {
				for (int x=0;x<width;x++) {
					if (x==0 || y==0 || x==width-1 || y==height-1) {
						int pix = x+y*width;
						fill.xshift[pix] = x*(twidth-1f)/(width-1)-x;
						fill.yshift[pix] = y*(theight-1f)/(height-1)-y;
						fill.xsupport[pix] = fill.ysupport[pix] = 1;
					}
				}
			}
		}
		for (int i=0;i<n;i++) {
			int px = Math.round(src[i].x);
			int py = Math.round(src[i].y);
			if (px>=0 && px<width && py>=0 && py<height) {
				int pix = px+py*width;
				fill.xshift[pix] = dst[i].x-src[i].x;
				fill.yshift[pix] = dst[i].y-src[i].y;
				fill.xsupport[pix] = fill.ysupport[pix] = 1;
			}
		}
		fill.interpolate();
		xshift = fill.xshift;
		yshift = fill.yshift;
		return true;
	}

	/* Sets every pixel (x,y) to (a[0]x+a[1]y+a[2], a[3]x+a[4]y+a[5]) */
	public void setAffine(double a[]) {
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				set(x,y,(float)(a[0]*x+a[1]*y+a[2]),(float)(a[3]*x+a[4]*y+a[5]));
			}
		}
	}
}
