package Braratia;

import java.awt.Component;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.Vector;

/**
 * Face transforms on images with templates: shape and colour moved by a prototype difference,
 * averages of faces and morph sequences. A MultiscaleWarp does the image work; the boolean of
 * transform and averageImages is the warp's borders flag.
 */
public class Transformer {

	/* A TYPE_INT_RGB copy of img, null if grabbing is interrupted */
	public static BufferedImage ImageToBufferedImage(Image img,ImageObserver ob) {
		PixelGrabber pg = new PixelGrabber(img,0,0,-1,-1,true);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) { System.out.println(e); return null; }
		int w = pg.getWidth(), h = pg.getHeight();
		BufferedImage bimg = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		bimg.setRGB(0,0,w,h,(int[])pg.getPixels(),0,w);
		return bimg;
	}

	/* The pixels of img warped so that the points of from land on those of to, in a w x h image */
	static int[] warpTo(Template to,Template from,Image img,int w,int h,boolean borders,ImageObserver ob) {
		int n = Math.min(to.size(),from.size());
		Point2D.Float src[] = new Point2D.Float[n];
		Point2D.Float dst[] = new Point2D.Float[n];
		for (int i=0;i<n;i++) {
			src[i] = to.getPoint(i);
			dst[i] = from.getPoint(i);
		}
		BufferedImage bimg = ImageToBufferedImage(img,ob);
		Warp warp = new MultiscaleWarp(w,h,bimg.getWidth(),bimg.getHeight());
		warp.interpolate(n,src,dst,borders);
		return warp.warpImage(bimg,bimg.getWidth(),bimg.getHeight());
	}

	/* The channel of rgb shifted by s bits, as a float */
	static float channel(int rgb,int s) {
		return (rgb>>s)&255;
	}

	/* An RGB pixel from three channel values, clamped to 0..255 */
	static int pixel(float r,float g,float b) {
		int R = Math.max(0,Math.min(255,Math.round(r)));
		int G = Math.max(0,Math.min(255,Math.round(g)));
		int B = Math.max(0,Math.min(255,Math.round(b)));
		return (R<<16)|(G<<8)|B;
	}

	static BufferedImage toImage(int pix[],int w,int h) {
		BufferedImage bimg = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		bimg.setRGB(0,0,w,h,pix,0,w);
		return bimg;
	}

	public static Image transform(Template subjTem,Template leftTem,Template rightTem,Template outTem,Image subjImg,Image leftImg,Image rightImg,double scale,Component c) {
		return transform(subjTem,leftTem,rightTem,outTem,subjImg,leftImg,rightImg,scale,c,null,false);
	}

	public static Image transform(Template subjTem,Template leftTem,Template rightTem,Template outTem,Image subjImg,Image leftImg,Image rightImg,double scale,Component c,boolean borders) {
		return transform(subjTem,leftTem,rightTem,outTem,subjImg,leftImg,rightImg,scale,c,null,borders);
	}

	/**
	 * outTem becomes the subject's shape moved by scale times the left-to-right shape difference,
	 * and the returned image the subject warped to it with scale times the left-to-right colour
	 * difference added. With a mask, only pixels within it, drawn on outTem, are changed.
	 */
	public static Image transform(Template subjTem,Template leftTem,Template rightTem,Template outTem,Image subjImg,Image leftImg,Image rightImg,double scale,Component c,Mask mask,boolean borders) {
		outTem.copy(subjTem);
		for (int i=0;i<outTem.size();i++) {
			Point2D.Float p = outTem.getPoint(i);
			p.x += scale*(rightTem.getPoint(i).x-leftTem.getPoint(i).x);
			p.y += scale*(rightTem.getPoint(i).y-leftTem.getPoint(i).y);
		}
		outTem.recalculateContours();
		BufferedImage subj = ImageToBufferedImage(subjImg,c);
		int w = subj.getWidth(), h = subj.getHeight();
		int S[] = warpTo(outTem,subjTem,subj,w,h,borders,c);
		int L[] = warpTo(outTem,leftTem,leftImg,w,h,borders,c);
		int R[] = warpTo(outTem,rightTem,rightImg,w,h,borders,c);
		int orig[] = subj.getRGB(0,0,w,h,null,0,w);
		FloatImage m = mask==null ? null : mask.getAsFloatImage(outTem,w,h,0.0f,1.0f);
		int out[] = new int[w*h];
		for (int i=0;i<w*h;i++) {
			float a = m==null ? 1.0f : m.get(i%w,i/w);
			float col[] = new float[3];
			for (int k=0;k<3;k++) {
				int s = 16-8*k;
				float t = channel(S[i],s)+(float)scale*(channel(R[i],s)-channel(L[i],s));
				col[k] = a*t+(1-a)*channel(orig[i],s);
			}
			out[i] = pixel(col[0],col[1],col[2]);
		}
		return toImage(out,w,h);
	}

	/**
	 * avTem becomes the average of the templates, each scaled from its image to w x h, and the
	 * returned w x h image the average of the images warped to it.
	 */
	public static Image averageImages(Image imgs[],Template tems[],Template avTem,int w,int h,Component c,boolean borders) {
		Template scaled[] = new Template[tems.length];
		BufferedImage bimgs[] = new BufferedImage[imgs.length];
		for (int j=0;j<tems.length;j++) {
			// each face is first scaled to w x h, so that its warp to the average moves it little
			BufferedImage orig = ImageToBufferedImage(imgs[j],c);
			bimgs[j] = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
			bimgs[j].getGraphics().drawImage(orig,0,0,w,h,null);
			scaled[j] = new Template();
			scaled[j].copy(tems[j]);
			for (int i=0;i<scaled[j].size();i++) {
				Point2D.Float p = scaled[j].getPoint(i);
				p.x *= (float)w/orig.getWidth();
				p.y *= (float)h/orig.getHeight();
			}
		}
		avTem.average(scaled);
		float sum[] = new float[3*w*h];
		for (int j=0;j<tems.length;j++) {
			int pix[] = warpTo(avTem,scaled[j],bimgs[j],w,h,borders,c);
			for (int i=0;i<w*h;i++) {
				for (int k=0;k<3;k++) sum[3*i+k] += channel(pix[i],16-8*k)/tems.length;
			}
		}
		int out[] = new int[w*h];
		for (int i=0;i<w*h;i++) out[i] = pixel(sum[3*i],sum[3*i+1],sum[3*i+2]);
		return toImage(out,w,h);
	}

	/**
	 * frames images, the size of imgA, going from A (the first) to B (the last) in shape and colour.
	 */
	public static Vector<Image> morph(Image imgA,Template temA,Image imgB,Template temB,int frames,Component c) {
		Vector<Image> seq = new Vector<Image>();
		BufferedImage A = ImageToBufferedImage(imgA,c);
		int w = A.getWidth(), h = A.getHeight();
		for (int f=0;f<frames;f++) {
			float t = frames>1 ? (float)f/(frames-1) : 1.0f;
			Template tem = new Template();
			tem.copy(temA);
			for (int i=0;i<tem.size();i++) {
				Point2D.Float p = tem.getPoint(i);
				p.x += t*(temB.getPoint(i).x-p.x);
				p.y += t*(temB.getPoint(i).y-p.y);
			}
			tem.recalculateContours();
			int pa[] = warpTo(tem,temA,A,w,h,false,c);
			int pb[] = warpTo(tem,temB,imgB,w,h,false,c);
			int out[] = new int[w*h];
			for (int i=0;i<w*h;i++) {
				float col[] = new float[3];
				for (int k=0;k<3;k++) col[k] = (1-t)*channel(pa[i],16-8*k)+t*channel(pb[i],16-8*k);
				out[i] = pixel(col[0],col[1],col[2]);
			}
			seq.add(toImage(out,w,h));
		}
		return seq;
	}
}
