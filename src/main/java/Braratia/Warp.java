/*
 * Holds a dense backward displacement field: for each pixel of a width×height output grid, xshift
 * and yshift give the offset to the point in a twidth×theight source image that the pixel is drawn
 * from. Subclasses fill the field from matched point pairs through the abstract interpolate, and
 * the Template variants filter the pairs with stripPoints first. get, set and the bilinear sample
 * read and write the field, and warpImage, warpFloatImage and concatenate resample images or other
 * warps through it. iterate and overlap build the field in scaled-down steps so its Jacobian stays
 * above a bound.
 */
package Braratia;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.Serializable;
import java.util.Vector;

public 	abstract class Warp implements Serializable {
	/**
	 * Row-major offsets indexed x+y*width, each of length width*height; they stay null until
	 * something allocates them, such as setSize.
	 */
	public float xshift[];
	public float yshift[];

	public int width;
	public int height;
	/**
	 * Source size, used as the bounds for first-template points in stripPoints; setSize resets it
	 * to width and height.
	 */
	public int twidth, theight;
	/**
	 * Type codes accepted by createWarp; interpolate with overlap picks one from the runtime
	 * class.
	 */
	public static final int MULTISCALE = 0;
	public static final int LINEAR = 1;
	public static final int TPS = 2;
	public static final int MULTISCALERB = 4;

	public Warp() {
		yshift=null;
		xshift=null;
		theight=0;
		twidth=0;
		height=0;
		width=0;
	}


	/**
	 * Returns null for any code other than the four constants.
	 */
	static public Warp createWarp(int type,int w,int h,int ow,int oh,boolean r) {
		switch(type) {
			case 0: return new MultiscaleWarp(w,h,ow,oh);
			case 1: return new LinearWarp(w,h,ow,oh,true);
			case 2: return new TPSWarp(w,h,ow,oh);
			case 4: return new MultiscaleWarpRB(w,h,ow,oh);
		}
		return null;
	}

	public abstract boolean interpolate(int n, Point2D.Float src[],Point2D.Float dst[],boolean borders);

	public boolean interpolate(int n, Point2D.Float src[],Point2D.Float dst[],boolean borders,boolean overlap) {
		// Takes point src[] and moves it towards point dst[]; if overlap is true the warp is built
		// iteratively, scaling each step down until overlapping is eliminated.

		if (!overlap) {
			return interpolate(n,src,dst,borders);
		}
		else {
			// Stays MULTISCALE if this is none of the four classes.
			int warpType=0;
			if (this instanceof MultiscaleWarp) warpType = MULTISCALE;
			else if (this instanceof LinearWarp) warpType = LINEAR;
			else if (this instanceof TPSWarp) warpType = TPS;
			else if (this instanceof MultiscaleWarpRB) warpType = MULTISCALERB;	
			// Scratch warp of the same class and size, refitted and scaled at each step of
			// iterate.
			Warp tmp = createWarp(warpType,width,height,width,height,false);
			float minJ=0.5f;

			minJ=iterate(n,src,dst,tmp,minJ,borders);
			return true;
		}
	}
	
	public boolean interpolate(Template tmp1,Template tmp2,boolean sample,boolean borders,boolean overlap) {
		tmp1.copySamples(tmp2);
		Vector pvec1,pvec2;
		pvec1 = tmp1.getPoints(sample);
		pvec2 = tmp2.getPoints(sample);
  	
		Point2D.Float src1[] = new Point2D.Float[pvec1.size()];
		Point2D.Float dst1[] = new Point2D.Float[pvec2.size()];
		Point2D.Float src[] = new Point2D.Float[pvec1.size()];
		Point2D.Float dst[] = new Point2D.Float[pvec2.size()];

		for(int i=0;i<pvec1.size();i++){
			src1[i]=(Point2D.Float)pvec1.elementAt(i);
			dst1[i]=(Point2D.Float)pvec2.elementAt(i);
		}
		
 		// First-template points must lie inside twidth×theight and second-template points inside
 		// width×height; the pairs are then passed reversed, because the field maps output
 		// positions back to source positions.
 		int n=stripPoints(src1,dst1,src,dst,pvec1.size(),twidth,theight,width,height);

		// Use n, src, dst as the values for interpolation		
		return interpolate(n,dst,src,borders,overlap);
	}
	
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public float[] get(int x,int y) {
		float u[] = new float[2];
		// Returns the absolute source position; there is no bounds check, so x must be in
		// [0,width) and y in [0,height).
		u[0]=xshift[x+y*width]+x;
		u[1]=yshift[x+y*width]+y;
		return u;
	}

	public void set(int x,int y,float X,float Y) {
		xshift[x+y*width]=X-x;
		yshift[x+y*width]=Y-y;
	}

	public boolean interpolate(Template tmp1,Template tmp2,boolean sample,boolean borders) {
		tmp2.copySamples(tmp1);
		Vector pvec1,pvec2;
		pvec1 = tmp1.getPoints(sample);
		pvec2 = tmp2.getPoints(sample);
  	
		Point2D.Float src1[] = new Point2D.Float[pvec1.size()];
		Point2D.Float dst1[] = new Point2D.Float[pvec2.size()];
		Point2D.Float src[] = new Point2D.Float[pvec1.size()];
		Point2D.Float dst[] = new Point2D.Float[pvec2.size()];
  	
		for(int i=0;i<pvec1.size();i++){
			src1[i]=(Point2D.Float)pvec1.elementAt(i);
			dst1[i]=(Point2D.Float)pvec2.elementAt(i);
		}
		    
 		int n=stripPoints(src1,dst1,src,dst,pvec1.size(),twidth,theight,width,height);

		// Use n, src, dst as the values for interpolation
		return interpolate(n,dst,src,borders);
	}

	/**
	 * Copies, in order, only pairs whose src lies in w1×h1 and dst in w2×h2, and returns their
	 * count; e.g. with n=3 and dst[1].x==w2 it keeps pairs 0 and 2 and returns 2.
	 */
	public int stripPoints(Point2D.Float src[],Point2D.Float dst[],Point2D.Float sample[],Point2D.Float sampleDst[],int n,int w1,int h1,int w2,int h2) {
		int j=0;
		for (int i=0;i<n;i++) {			
			if (src[i].x>=0 && src[i].x<w1 && src[i].y>=0 && src[i].y<h1) {
				if (dst[i].x>=0 && dst[i].x<w2 && dst[i].y>=0 && dst[i].y<h2) {
					sample[j]=src[i];
					sampleDst[j]=dst[i];
					j++;
				}
			}
		}
		return j;
	}

	public static Color sample(int pix[],int width,int height,float x,float y) {
		// For x=2.25, y=0.5 the cell corner is (2,0) with weights s=0.25, t=0.5.
		int i = (int)Math.floor(x);
		int j = (int)Math.floor(y);
		float s = x-i;
		float t = y-j;

		// Out-of-range coordinates clamp to the edge with zero fraction, so x=-0.5 reads column 0
		// unblended.
		if (i<0) { i=0; s=0.0f; }
		if (j<0) { j=0; t=0.0f; }
		if (i>=width) { i = width-1; s=0.0f; }
		if (j>=height) { j = height-1; t=0.0f; }

		// The last row or column has no neighbour to blend with, so the nearest pixel is returned;
		// Color(int) ignores alpha, so results are opaque.
		if (i==width-1 || j==height-1) {
			return new Color(pix[i+j*width]);
		}
		else {
			Color c1 = new Color(pix[i+j*width]);
			Color c2 = new Color(pix[i+1+j*width]);
			Color c3 = new Color(pix[i+(j+1)*width]);
			Color c4 = new Color(pix[i+1+(j+1)*width]);

			int red = (int)(c1.getRed()*(1.0-s)*(1.0-t) + c2.getRed()*s*(1.0-t) + c3.getRed()*(1.0-s)*t + c4.getRed()*s*t);
			int green = (int)(c1.getGreen()*(1.0-s)*(1.0-t) + c2.getGreen()*s*(1.0-t) + c3.getGreen()*(1.0-s)*t + c4.getGreen()*s*t);
			int blue = (int)(c1.getBlue()*(1.0-s)*(1.0-t) + c2.getBlue()*s*(1.0-t) + c3.getBlue()*(1.0-s)*t + c4.getBlue()*s*t);

			// The four weights sum to 1; the clamp only guards against rounding, since Color
			// rejects values outside 0..255.
			red = red>255 ? 255 : red<0 ? 0 : red;
			green = green>255 ? 255 : green<0 ? 0 : green;
			blue = blue>255 ? 255 : blue<0 ? 0 : blue;

			return new Color(red,green,blue);
		}
	}

	public float[] sample(float x,float y) {
		// Same clamping and bilinear scheme as the static sample, applied to absolute positions
		// from get.
		int i = (int)Math.floor(x);
		int j = (int)Math.floor(y);
		float s = x-i;
		float t = y-j;

		if (i<0) { i=0; s=0.0f; }
		if (j<0) { j=0; t=0.0f; }
		if (i>=width) { i = width-1; s=0.0f; }
		if (j>=height) { j = height-1; t=0.0f; }

		if (i==width-1 || j==height-1) {
			return get(i,j);
		}
		else {
			float u1[] = get(i,j);
			float u2[] = get(i+1,j);
			float u3[] = get(i,j+1);
			float u4[] = get(i+1,j+1);
			float u[] = new float[2];
			
			u[0]= u1[0]*(1.0f-s)*(1.0f-t) + u2[0]*s*(1.0f-t) + u3[0]*(1.0f-s)*t + u4[0]*s*t;
			u[1]= u1[1]*(1.0f-s)*(1.0f-t) + u2[1]*s*(1.0f-t) + u3[1]*(1.0f-s)*t + u4[1]*s*t;

			return u;
		}
	}

	/* Warp the image img of size (twidth,theight) using displacement field u */
	public int[] warpImage(Image img,int twidth,int theight) {
		// Each output pixel takes the colour sampled at its source position, so the result is
		// always width×height. Returns null if grabbing is interrupted.
		int pix[] = new int[twidth*theight];
		int outPix[] = new int[width*height];
		PixelGrabber pg=new PixelGrabber(img,0,0,twidth,theight,pix,0,twidth);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) { System.out.println(e); return null; }

		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				float u[] = get(x,y);
				Color c = sample(pix,twidth,theight,u[0],u[1]);
				outPix[x+y*width]=c.getRGB();
			}
		}
		return outPix;
	}

	/* Warp the image img deriving the parameters twidth, theight from it */
	public Image warpImage(Image img,ImageObserver ob) {
		// getWidth and getHeight return -1 while the size is unknown, so the image must be loaded
		// first.
		int tw = img.getWidth(ob);
		int th = img.getHeight(ob);
		int pix[] = warpImage(img,tw,th);
		if (pix==null) return null;
		Image newImage=Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width,height,ColorModel.getRGBdefault(),pix,0,width));
		return newImage;
	}

	/* Warp the BufferedImage img deriving the parameters twidth, theight from it */
	public BufferedImage warpImage(BufferedImage img) {
		int tw = img.getWidth();
		int th = img.getHeight();
		int pix[] = warpImage(img,tw,th);
		if (pix==null) return null;
		BufferedImage newImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		newImage.setRGB(0,0,width,height,pix,0,width);
		return newImage;
	}

	/* Warp the FloatImage fimg and return it warped to size (width,height) */
	public FloatImage warpFloatImage(FloatImage fimg) {
		FloatImage result = new FloatImage(width,height);
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				float u[] = get(x,y);
				float f = fimg.sample(u[0],u[1]);
				result.set(x,y,f);
			}
		}
		return result;
	}

	/* Concatenate this warp with warp warp */
	public void concatenate(Warp warp) {
		// The new position of (x,y) is warp's field sampled at this warp's old position; each
		// entry is read before it is written and no other entry changes, so loop order does not
		// matter.
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				float u[]=get(x,y);
				float v[]=warp.sample(u[0],u[1]);
				set(x,y,v[0],v[1]);
			}
		}
	}
	
	/* Set this warp to warp1 followed by warp2 */
	public void concatenate(Warp warp1,Warp warp2) {
		// warp1 is read with get at this grid's coordinates, so it must be at least width×height;
		// warp2 is read with clamped sampling.
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				float u[]=warp1.get(x,y);
				float v[]=warp2.sample(u[0],u[1]);
				set(x,y,v[0],v[1]);
			}
		}
	}

	/* Store the displacement field of this warp in the images Wx and Wy */
	public void convert(FloatImage Wx,FloatImage Wy) {
		// Receives offsets, not absolute positions.
		if (Wx.width!=width || Wx.height!=height) {
			Wx.setSize(width,height);
		}
		if (Wy.width!=width || Wy.height!=height) {
			Wy.setSize(width,height);
		}
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				float u[]=get(x,y);
				Wx.set(x,y,u[0]-x);
				Wy.set(x,y,u[1]-y);
			}
		}
	}

	void setSize(int w,int h) {
		// Fresh zeroed arrays make the warp the identity.
		xshift=new float[w*h];
		yshift=new float[w*h];
		width=w;
		height=h;
		twidth=w;
		theight=h;
	}

	public void reconvert(FloatImage Wx,FloatImage Wy) {
		if (Wx.width!=width || Wx.height!=height) {
			setSize(Wx.width,Wy.height);
		}
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				xshift[x+y*width]=Wx.get(x,y);
				yshift[x+y*width]=Wy.get(x,y);
			}
		}
	}

	public int iterate(int n, Point2D.Float src[],Point2D.Float dst[],Warp tmp,float minJ,boolean borders) {
		// Builds the warp in up to 10 scaled steps so that no step folds over itself
		int i;

		// Fit the whole warp on this first; overlap then shrinks it if its Jacobian drops below
		// minJ.
		interpolate(n, src, dst, borders);

		Point2D.Float srcTmp[] = new Point2D.Float[n];

		float min = overlap(minJ);

		// srcTmp holds where the possibly scaled warp has moved each source point, leaving the
		// step from there to dst.
		for (i=0;i<n;i++) {
			float u[] = sample(src[i].x,src[i].y);
			srcTmp[i] = new Point2D.Float(u[0],u[1]);
		}
		
		System.out.println("min = "+min);
		int its=1;
		// overlap only returns values in (0,1], so the loop runs while the last step was scaled
		// and ends when a step needs no scaling or after nine more steps. Each pass fits tmp to
		// the remaining step, scales it, composes it into this warp and advances srcTmp through
		// it.
		while (min>0 && min<1 && its<10) {
			its++;
			tmp.interpolate(n, srcTmp, dst, borders);

			min = tmp.overlap(minJ);
			System.out.println("min = "+min);
			
			concatenate(tmp);
						
			for (i=0;i<n;i++) {
				float u[] = tmp.sample(srcTmp[i].x,srcTmp[i].y);
				srcTmp[i].x=u[0];
				srcTmp[i].y=u[1];
			}
		}

		// If the last step was still scaled, the remainder is fitted and composed with no overlap
		// check.
		if (min<1) {
			tmp.interpolate(n, srcTmp, dst,borders);
			concatenate(tmp);
		}
		return 1;
	}

	public float overlap(float minJ) {
		// Finds a scale factor keeping the Jacobian above minJ and scales the warp by it if below 1
		int N=0,X,Y;
		float min=1.0f;
		float tmpJ=1000.0f;
		Y=0;
		X=0;

		// Forward differences at each pixel except the last row and column give the Jacobian
		// [[fx,fy],[gx,gy]] and its determinant J.
		for(int y=0;y<height-1;y++){
			for(int x=0;x<width-1;x++){
				float U[] = get(x,y);
				float Ux[] = get(x+1,y);
				float Uy[] = get(x,y+1);				
		
				float fx = Ux[0]-U[0];
				float fy = Uy[0]-U[0];
				float gx = Ux[1]-U[1];
				float gy = Uy[1]-U[1];

				float J = fx*gy-fy*gx;

				// Only pixels whose J is below every earlier one are examined.
				if (J<tmpJ) {
					X=x; Y=y;
					tmpJ=J;

					// Scaling the offsets by beta gives determinant a*beta²+b*beta+1, and c sets
					// it equal to minJ. E.g. fx=-1, gy=1, fy=gx=0, minJ=0.5: a=0, b=-2, beta=0.25,
					// scaled fx=0.5, so J=0.5. For fx=gy=0: a=1, b=-2, gamma=2, beta≈0.293,
					// J=0.707²=0.5.
					float a = (fx-1)*(gy-1)-gx*fy;
					float b = gy-1+(fx-1);
					float c = 1-minJ;
					float beta;

					if (a==0.0) {
						beta = -c/b;
					}
					else {
						float gamma = b*b-4*a*c;
						float alpha;
						if (gamma>=0) {
							gamma = (float)Math.sqrt(gamma);
							alpha = (-b+gamma)/(2*a);
							beta = (-b-gamma)/(2*a);
						}
						else if (gamma>-1e-5) {
							alpha = beta = -b/(2.0f*a);;
						}
						else {
							alpha=beta=1.0f;
						}
					}
			
					// Only factors in (0,min) are kept, so the result stays in (0,1].
					if (beta>0.0f && beta<min) min=beta;
				}
			}
		}

		// Scaling happens here, so a return below 1 means the field has already shrunk.
		if (min<1.0) scaleWarp(min);

		return min;
	}
	
	/**
	 * Positions become x+factor*offset: 0 gives the identity, 1 leaves the warp unchanged.
	 */
	public void scaleWarp(float scaleFactor) {
		System.out.println("Scaling "+scaleFactor);
		int i=0;
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				xshift[i]*=scaleFactor;
				yshift[i]*=scaleFactor;
				i++;
			}
		}
	}
}
