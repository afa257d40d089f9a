/*
 * Synthesizes a square texture from a template image by growing it outward from a small seed, ring
 * by ring, copying each new pixel from the template. The constructors set the window size and call
 * init, which pads the template and its mask and cuts one window-sized patch per template pixel.
 * synthesize then takes rings from getPixelsToSynthesize and visits each ring pixel in order. For
 * each one it gathers the pixel's already-known neighbours with updatePixelsToSynthesize, and
 * scores every patch against them with searchCandidates and computeDistaces. It copies the
 * template pixel of a randomly chosen near-best patch into outImage and marks it in the shared
 * mask.
 */
package Geodesic;

import Braratia.FloatImage;

import java.util.Random;
import java.util.Vector;

public class Efros_Lung implements Synthesizer {
    public MultiChannelFloatImage templateImage;
	public MultiChannelFloatImage outImage;
	public MultiChannelFloatImage templateMask;
	boolean hasTemplateMask = false;
	public MultiChannelFloatImage[] patch_mask_list;
	public MultiChannelFloatImage[] patch_list;
	public int[] winSize = new int[2];
	public int[] winHalfSize = new int[2];
	public int nbChannels;
	public int seedSize = 3;
	
	/**
	 * Static, so it is shared by every instance: a patch is accepted while its distance is at most
	 * this factor times the best distance found so far.
	 */
	public static float tolerence = 1.1f;
	
	public Efros_Lung(MultiChannelFloatImage template)
	{
		templateImage = template;
		winSize = new int[2]; winSize[0] = 9; winSize[1] = 9;
		winHalfSize[0] = 4; winHalfSize[1] = 4;
		nbChannels = template.nbChannels;
		init();
	}
	
	public Efros_Lung(MultiChannelFloatImage template, int halfWinSize)
	{
		templateImage = template;
		winSize = new int[2]; winSize[0] = 2*halfWinSize+1; winSize[1] = 2*halfWinSize+1;
		winHalfSize[0] = halfWinSize; winHalfSize[1] = halfWinSize;
		nbChannels = template.nbChannels;
		init();
	}
	
	public Efros_Lung(MultiChannelFloatImage template, MultiChannelFloatImage mask, int halfWinSize)
	{
		templateImage = template;
		templateMask = mask;
		hasTemplateMask = true;
		winSize = new int[2]; winSize[0] = 2*halfWinSize+1; winSize[1] = 2*halfWinSize+1;
		winHalfSize[0] = halfWinSize; winHalfSize[1] = halfWinSize;
		nbChannels = template.nbChannels;
		init();
	}
	
	/**
	 * If a mask is given with a size other than the template's, this returns early and both patch
	 * lists stay null.
	 */
	private void init()
	{
		if(hasTemplateMask && (templateImage.width != templateMask.width || templateImage.height != templateMask.height))
		{
			System.err.println("If provided, mask should be same size than the template!");
			return;
		}
		float[] growingPix = new float[templateImage.nbChannels];
		for(int i=0;i<templateImage.nbChannels;i++)
			growingPix[i] = 0.0f;
		
		MultiChannelFloatImage masktmp = null;
		if(hasTemplateMask)			
			masktmp = templateMask.grow(winHalfSize[0],winHalfSize[0]);
		else
			masktmp = new MultiChannelFloatImage(templateImage.width + 2*winHalfSize[0], templateImage.height + 2*winHalfSize[0], 1);
		// Pads the template by the half window on each side, filling the border with zeros, so
		// that windows centred on edge pixels can still be cut.
		MultiChannelFloatImage wb = templateImage.grow(winHalfSize[0], winHalfSize[0],growingPix,masktmp);
		// synthesize decodes a patch index as a row-major template position (x = index % width, y
		// = index / width), so patches must come out in that order.
		patch_list = wb.extractPatches(winHalfSize[0], winHalfSize[0]);
		patch_mask_list = masktmp.extractPatches(winHalfSize[0],winHalfSize[0]);		
	}	
	
	/**
	 * Only width sets the output size, rounded up to odd. For example, width 10 gives an 11x11
	 * image with half size 5, and corner starts at 5-1-1=3 with side 5. The rings are then 5, 7, 9
	 * and 11 wide, for corner 3, 2, 1 and 0, which fills indices 0..10.
	 */
	public MultiChannelFloatImage synthesize(int width, int height) 
	{					
		int half_ncol_init = 1;
		int nrow_v = (int)(width/2)*2+1;
		int ncol_v = nrow_v;

		float[] seed;
		int half_ncol_v = (ncol_v - 1) / 2;
		int half_nrow_v = (nrow_v - 1) / 2;
	
		int corner = half_ncol_v - half_ncol_init - 1;
		int side = 2*half_ncol_init + 1 + 2;

		outImage = new MultiChannelFloatImage(nrow_v,ncol_v,nbChannels);
		FloatImage mask = new FloatImage(nrow_v,ncol_v);
		Random rand = new Random();
		
		int initx=0,inity=0;
		// The random seed centre is kept in [1, size-2] so the 3x3 seed stays inside the template.
		// The template must be at least 3 pixels wide and high, and a masked template needs an
		// interior pixel whose mask value is exactly 1.0.
		if(hasTemplateMask)
		{//find an initial seed inside the template mask
			float pix=0.0f;
			while(pix != 1.0f)
			{
				initx = 1 + rand.nextInt(templateImage.width-2);
				inity = 1 + rand.nextInt(templateImage.height-2);
				pix = templateMask.get(initx,inity)[0];
			}			
		}
		else
		{
			initx = 1 + rand.nextInt(templateImage.width-2);
			inity = 1 + rand.nextInt(templateImage.height-2);
		}
		/* -- Initialise with seed -- */
		for (int i=-half_ncol_init; i<half_ncol_init+1;i++) {
			for (int j=-half_ncol_init; j<half_ncol_init+1;j++) {
				seed = templateImage.get(i+initx,j+inity);
				outImage.set(i+half_nrow_v,j+half_ncol_v,seed);						
				mask.set(i+half_nrow_v,j+half_ncol_v,1.0f);
			}
		}

		/* -- keep expanding synthesised area by one pixel all around until filled -- */
		for (; corner >= 0; corner--) {
			Vector<Pixel> current_px_list = getPixelsToSynthesize(side,corner,mask,ncol_v,nrow_v);
			for(int i=0; i< current_px_list.size();i++)
			{
				// Neighbours are gathered only now, just before matching, so that pixels filled
				// earlier in the same ring count as known.
				updatePixelsToSynthesize(current_px_list,mask,i,ncol_v,nrow_v);
				float[] weights = GeodesicUtils.generateGaussian(winSize[0],winSize[0]);
				Vector<Candidate> candidates = searchCandidates(current_px_list.get(i),weights);
				new Random();
				int index_rand = rand.nextInt(candidates.size());
				Candidate theOne = candidates.elementAt(index_rand);
				
				int x = theOne.position % templateImage.width;
				int y = theOne.position / templateImage.width;				 
				outImage.set(current_px_list.elementAt(i).x,current_px_list.elementAt(i).y,templateImage.get(x,y));				
				//update the mask
				mask.set(current_px_list.get(i).x,current_px_list.get(i).y,1.0f);				
			}			
			System.out.println(corner+"  ===============================================================");
			side += 2;

		}
		return outImage;
	}	

	/**
	 * Lists the ring of side×side pixels whose top-left is (corner, corner): the full lines at
	 * y=corner and y=corner+side-1, then the other two sides without their ends. With side 5 that
	 * is 10+6 = 16 = 4*(side-1) pixels. Each pixel counts its known pixels inside the window, and
	 * the list is sorted so the best-supported pixels are synthesized first.
	 */
	private Vector<Pixel> getPixelsToSynthesize(int side,int corner,FloatImage mask,int ncol_v,int nrow_v)
	{
		Vector<Pixel> res = new Vector<Pixel>();
		int t;
		int cornerPlusSide = corner+side;
		int cornerPlusSideMinusOne = cornerPlusSide - 1;
		long list_sz = 4 * (side - 1);	       
		for (int i=corner; i<cornerPlusSide; i++){
			res.add(new Pixel(i,corner,winSize[0],nbChannels));
			res.add(new Pixel(i,cornerPlusSideMinusOne,winSize[0],nbChannels));
		}
		for (int j=corner+1; j<cornerPlusSide-1; j++) {
			res.add(new Pixel(cornerPlusSideMinusOne,j,winSize[0],nbChannels));
			res.add(new Pixel(corner,j,winSize[0],nbChannels));
		}
		
		float m;
		t = winHalfSize[0];
		for(int i=0;i<list_sz;i++)
		{
			res.elementAt(i).nbNeighbours = 0;
			for(int k=-t; k<t+1; k++ )
			{
				for(int l=-t; l<t+1; l++ )
				{
					if(res.elementAt(i).y+l >= 0 && res.elementAt(i).y+l < ncol_v && res.elementAt(i).x+k >= 0 && res.elementAt(i).x+k < nrow_v)
					{
						m = mask.get(res.elementAt(i).x+k,res.elementAt(i).y+l);
						if(m == 1.0f)
							res.elementAt(i).nbNeighbours++;
					}
				}				
			}
		}
		res = sortByKnownNeighbours(res);
		return res;		
	}

	public Vector<Pixel> updatePixelsToSynthesize(Vector<Pixel> listPixels, FloatImage mask, int position,int ncol_v,int nrow_v)
	{
		int t = winHalfSize[0];
		float m;
		short knownNeighbs=0;
		for(int k=-t; k<t+1; k++ )
		{
			for(int l=-t; l<t+1; l++ )
			{
				if( listPixels.elementAt(position).y+l >= 0 && listPixels.elementAt(position).y+l < ncol_v && listPixels.elementAt(position).x+k >= 0 && listPixels.elementAt(position).x+k < nrow_v)
				{
					m = mask.get(listPixels.elementAt(position).x+k,listPixels.elementAt(position).y+l);
					if(m == 1.0f)
					{
						//pixCoord: shifted to avoid negative indices
						int[] pixCoord  = {k+t,l+t};
						listPixels.elementAt(position).knownNeighbours.add(pixCoord);
						Pixel pix_tmp = listPixels.elementAt(position);
						float[] pixVal = outImage.get(pix_tmp.x+k,pix_tmp.y+l);
						listPixels.elementAt(position).knownNeighbourHood.add(pixVal);
					}
				}
				knownNeighbs++;
			}
		}		
		return listPixels;
	}

	/**
	 * Keeps only candidates within the final radius, because an early entry may have passed under
	 * a larger radius before a better match shrank it. The rest are then insertion-sorted by
	 * ascending distance.
	 */
	public Vector<Candidate> searchCandidates(Pixel currentPixel,float[] weights)
	{
		int[] candidates = new int[patch_list.length];
		float[] distances = new float[patch_list.length];
		float[] finalRadius = new float[1];
		int nbFinalCandidates = 0;

		int nbCandidates = computeDistaces(currentPixel,weights,candidates,distances,finalRadius);
	
		int[] candidates_tmp = new int[nbCandidates];
		float[] distances_tmp = new float[nbCandidates];

		for(int i=0;i<nbCandidates;i++)
		{
			if (distances[i] <= finalRadius[0])
			{
				candidates_tmp[nbFinalCandidates] = candidates[i];
				distances_tmp[nbFinalCandidates++] = distances[i];
			}
		}

		Vector<Candidate> res = new Vector<Candidate>();
		res.insertElementAt(new Candidate(candidates_tmp[0],distances_tmp[0]),0);
		int index = 0;
		for(int i=1;i<nbFinalCandidates;i++)
		{
			int j=0;
			for(j=0;j< res.size();j++)
			{
				if(distances_tmp[i] < res.elementAt(j).distance)
				{
					res.insertElementAt(new Candidate(candidates_tmp[i],distances_tmp[i]),j);
					break;
				}
			}
			if(j==res.size())
				res.add(new Candidate(candidates_tmp[i],distances_tmp[i]));
		}	
		return res;
	}

	/**
	 * Returns, for each accepted patch, a Gaussian- and mask-weighted mean squared difference over
	 * the pixel's known neighbours, and writes the final radius into finalRadius[0]. The radius
	 * starts at infinity, because Float.MAX_VALUE*1.1 overflows. A patch is accepted only if every
	 * known neighbour was visited and each had mask weight 1. For example, a best distance of 2.0
	 * sets the radius to 2.2.
	 */
	public int computeDistaces(Pixel currentPixel,float[] weights,int[] candidates,float[] distances,float[] finalRadius)
	{
		int res = 0;
		float distMin = Float.MAX_VALUE;
		float radius = distMin*tolerence;
		float dist;
		float tmp,total_w,d,w;
		int knownPixels;
		float[] fromCurrent;
		float[] fromSample;
		int j;
		float mask_w;
		for(int i=0;i<patch_list.length;i++)
		{
			dist = 0.0f;
			tmp = 0.0f; total_w = 0.0f; knownPixels=0;			
			for(j=0;j<currentPixel.knownNeighbours.size();j++)
			{
				fromCurrent = currentPixel.knownNeighbourHood.get(j);
				int[] coord = currentPixel.knownNeighbours.get(j);
				fromSample = patch_list[i].get(coord[0],coord[1]);
				// Weights are indexed row-major, with the first offset as the column.
				w = weights[coord[0] + winSize[1]*coord[1]];
				mask_w = patch_mask_list[i].get(coord[0],coord[1])[0];
				for(int k=0;k<nbChannels;k++)
				{
					d = fromCurrent[k]-fromSample[k];
					dist += (float)Math.pow(d,2.0)*w*mask_w;
				}
				total_w += w*mask_w;
				// Stops summing a patch early once its running sum passes the radius, so hopeless
				// patches cost less. The unfinished loop then fails the j check below.
				if(dist > radius)
					break;
				knownPixels+=(int)mask_w;
			}
			tmp = dist;
			dist /= total_w;
			if(dist < distMin && knownPixels == currentPixel.knownNeighbours.size() && j == currentPixel.knownNeighbours.size())
			{
				distMin = dist;
				radius = distMin*tolerence;
			}
			if(dist <= radius && knownPixels == currentPixel.knownNeighbours.size() && j == currentPixel.knownNeighbours.size())
			{
				distances[res] = dist;
				candidates[res] = i;
				res++;			
			}
		}
		finalRadius[0] = radius;
		return res;
	}

	/**
	 * Insertion sort by descending neighbour count. Because the comparison is strict, pixels with
	 * equal counts keep their ring order, and an empty list is returned as is.
	 */
	public Vector<Pixel> sortByKnownNeighbours(Vector<Pixel> list)
	{
		Vector<Pixel> res = new Vector<Pixel>();
		if(list.size() > 0)
		{
			res.insertElementAt(list.get(0),0);
			int j=0;
			for(int i=1; i<list.size();i++)
			{
				for(j=0; j<res.size();j++)
				{
					if(list.get(i).nbNeighbours > res.get(j).nbNeighbours)
					{
						res.insertElementAt(list.get(i),j);
						break;
					}
				}
				if(j == res.size())
					res.add(list.get(i)); 
			}
			return res;				
		}
		else
			return list;
	}	
}
