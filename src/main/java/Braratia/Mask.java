package Braratia;

import Braratia.mask.MaskInterface;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;

/**
 * Regions of a face given as closed lists of template point indices. A .msk file is text: the
 * region count, then for each region its point count and that many point indices.
 */
public class Mask implements MaskInterface {
	ArrayList<int[]> regions = new ArrayList<int[]>();

	public boolean read(File f) throws IOException {
		Reader r = new BufferedReader(new FileReader(f));
		boolean ok = read(r);
		r.close();
		return ok;
	}

	public boolean read(InputStreamReader isr) throws IOException {
		return read(new BufferedReader(isr));
	}

	/* Returns false, keeping no regions, on a short or non-numeric file */
	boolean read(Reader r) throws IOException {
		StreamTokenizer st = new StreamTokenizer(r);
		regions.clear();
		if (st.nextToken()!=StreamTokenizer.TT_NUMBER) return false;
		int n = (int)st.nval;
		for (int i=0;i<n;i++) {
			if (st.nextToken()!=StreamTokenizer.TT_NUMBER) { regions.clear(); return false; }
			int region[] = new int[(int)st.nval];
			for (int j=0;j<region.length;j++) {
				if (st.nextToken()!=StreamTokenizer.TT_NUMBER) { regions.clear(); return false; }
				region[j] = (int)st.nval;
			}
			regions.add(region);
		}
		return true;
	}

	/* Pixels (x,y) within a region drawn through the points of tem get inside */
	@Override
	public FloatImage getAsFloatImage(Template tem,int w,int h,float outside,float inside) {
		FloatImage fimg = new FloatImage(w,h);
		ArrayList<Path2D.Float> paths = new ArrayList<Path2D.Float>();
		for (int region[] : regions) {
			Path2D.Float path = new Path2D.Float();
			for (int j=0;j<region.length;j++) {
				Point2D.Float p = tem.getPoint(region[j]);
				if (j==0) path.moveTo(p.x,p.y);
				else path.lineTo(p.x,p.y);
			}
			path.closePath();
			paths.add(path);
		}
		for (int y=0;y<h;y++) {
			for (int x=0;x<w;x++) {
				float v = outside;
				for (Path2D.Float path : paths) {
					if (path.contains(x,y)) v = inside;
				}
				fimg.set(x,y,v);
			}
		}
		return fimg;
	}
}
