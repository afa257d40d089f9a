/*
 * Builds a larger texture from a template by block quilting: square patches of blockSize pixels
 * are laid on a grid whose stride is blockSize - overlap, so neighbouring blocks share an overlap
 * strip. init cuts the patches and must run before synthesize; every constructor calls it. For
 * each grid cell, synthesize asks searchBestBlock for a random patch whose overlap error against
 * pixels already in outImage is close to the minimum. It then recomputes that patch's error
 * strips, and copyBlockInTarget pastes the patch behind a minimum-error seam found by
 * minimumBoundaryCut. With extra templates, the same patch index is pasted into parallel output
 * images, so all outputs stay pixel-aligned.
 */
package Geodesic;

import Braratia.FloatImage;

import java.util.Random;
import java.util.Vector;

public class Efros_Freeman implements Synthesizer {

	public MultiChannelFloatImage templateImage;	
	public Vector<MultiChannelFloatImage> extraTemplates;
	public boolean multi = false;  

	public MultiChannelFloatImage outImage;
	public Vector<MultiChannelFloatImage> extraOutImages; 
	
	public MultiChannelFloatImage[] patch_mask_list;
	/**
	 * Patches are indexed by the same number in every array, so one chosen index also selects the
	 * matching patch in each entry of extra_patch_list.
	 */
	public MultiChannelFloatImage[] patch_list;
	public Vector<MultiChannelFloatImage[]> extra_patch_list;  
	
	/* Block size for texture synthesis */
	public int blockSize, overlap;
	/* Number of channels of the template image */
	public int nbChannels;
	
	/**
	 * Relative slack on the best overlap distance: with 0.05 and a best distance of 200, any patch
	 * scoring up to 210 is a candidate.
	 */
	public float tolerance = 5.0e-2f;

	/**
	 * When false, the seam is ignored and the whole block overwrites the overlap.
	 */
	boolean merge = true;
	/**
	 * When true, seam pixels are painted {255, 0, 0} after pasting, in outImage and in each extra
	 * output.
	 */
	boolean drawBoundary = false;
	
	/**
	 * Uses a 50-pixel block with a 10-pixel overlap, which gives a grid stride of 40.
	 */
	public Efros_Freeman( MultiChannelFloatImage template ) {
		templateImage = template;
		blockSize = 50;
		overlap = 10;
		nbChannels = template.nbChannels;
		init();
	}
		
	public Efros_Freeman( MultiChannelFloatImage template, int blockSize, int overlap ) {
		templateImage = template;
		this.blockSize = blockSize;
		this.overlap = overlap;
		nbChannels = template.nbChannels;
		init();
	}

	public Efros_Freeman( MultiChannelFloatImage template, Vector<MultiChannelFloatImage> extra, int blockSize, int overlap ) {
		templateImage = template;
		extraTemplates = extra;
		multi = true;
		this.blockSize = blockSize;
		this.overlap = overlap;
		nbChannels = template.nbChannels;
		init();
	}

	/**
	 * Fills patch_list and, in multi mode, one patch array per extra template, cut with identical
	 * arguments so that indices correspond.
	 */
	public void init() {
		patch_list = templateImage.extractPatches( blockSize / 2, blockSize / 2 );
		if (multi) {
			extra_patch_list = new Vector<MultiChannelFloatImage[]>();
			for (int i=0;i<extraTemplates.size();i++) {
			    // Extra templates must match the template size; at the first mismatch the method
			    // prints and throws.
			    if (templateImage.width != extraTemplates.get(i).width || templateImage.height != extraTemplates.get(i).height) {
				System.err.println("All the other images must be of same size than the original template!");
				throw new IllegalArgumentException("All the other images must be of same size than the original template!");
			    }
			    extra_patch_list.add(extraTemplates.get(i).extractPatches(blockSize / 2, blockSize / 2));
			}
		}
	}
		
	@Override
	public MultiChannelFloatImage synthesize( int width, int height ) {
		// Take care of patches that stick out the regular grid.
		int extraWidth = (width - blockSize) % (blockSize - overlap);
		// Rounds the size up to the next grid fit when width >= blockSize: width 100, block 50,
		// overlap 10 gives (100-50)%40 = 10, so the width becomes 100-10+40 = 130 and holds blocks
		// at x = 0, 40 and 80.
		if ( extraWidth != 0 ) {
			width -= extraWidth;
			width += blockSize - overlap;
		}
		int extraHeight = (height - blockSize) % (blockSize - overlap);
		if ( extraHeight != 0 ) {
			height -= extraHeight;
			height += blockSize - overlap;
		}
		outImage = new MultiChannelFloatImage( width, height, templateImage.nbChannels );
		if (multi) {
			extraOutImages = new Vector<MultiChannelFloatImage>();
			for (int p=0;p<extraTemplates.size();p++) {
				extraOutImages.add(new MultiChannelFloatImage(width, height, extraTemplates.get(p).nbChannels));
			}
		}
		
		// Placeholders for the first block; later they are replaced by strips computed for the
		// chosen patch.
		FloatImage verticalErr = new FloatImage( overlap, blockSize );
		FloatImage horizontalErr = new FloatImage( blockSize, overlap );
		// Copy best block in output image
		for ( int j = 0; j < height - blockSize + 1; j += blockSize - overlap ) {
			// Blocks are placed row by row, left to right, so the left and top neighbours of each
			// cell are already written when its overlap is measured.
			for ( int i = 0; i < width - blockSize + 1; i += blockSize - overlap ) {
				int bestBlock = searchBestBlock( i, j, verticalErr, horizontalErr );
				if ((bestBlock >= 0) && (bestBlock < patch_list.length)) {
				    // The error strips are recomputed here because searchBestBlock only reassigns
				    // its own parameters, and those values never reach this method; fresh arrays
				    // serve as throwaway distance accumulators.
				    if ( i > 0 ) verticalErr = getVerticalOverlapDist( bestBlock, i, j, new float[patch_list.length] );
				    if ( j > 0 ) horizontalErr = getHorizontalOverlapDist( bestBlock, i, j, new float[patch_list.length] );
				    copyBlockInTarget( i, j, bestBlock, verticalErr, horizontalErr);
				}
			}
		}
		
		return outImage;
	}
	
	/**
	 * Picks a paste mode from the grid position: the first block is copied whole, a first-row
	 * block is cut along a vertical seam, a first-column block along a horizontal seam, and any
	 * other block along both seams.
	 */
	public void copyBlockInTarget( int i, int j, int block, FloatImage vertErr, FloatImage horzErr) {
		int[] boundary = null;
		if ( i == 0 && j == 0 ) {
			for ( int l = j; l < j + blockSize; l++ ) {
				for ( int k = i; k < i + blockSize; k++ ) {
					float[] pix = patch_list[block].get(k - i, l - j);
					outImage.set(k, l, pix);
					if (multi) {
						for (int t=0;t<extraTemplates.size();t++)
							extraOutImages.get(t).set(k,l,extra_patch_list.get(t)[block].get(k - i, l - j));
					}
				}
			}
		} else if ( i > 0 && j == 0) {
			// One column offset per block row, each within 0..overlap-1; pixels left of the offset
			// keep the earlier block.
			boundary = minimumBoundaryCut( vertErr );
			// Left overlap
			for ( int l = j; l < j + blockSize; l++ ) {
				// Example: with boundary[l - j] = 3, row l is written from column i+3, leaving
				// columns i..i+2 as they were.
				for ( int k = (merge) ? i + boundary[l - j] : i; k < i + blockSize; k++ ) {
					float[] pix = patch_list[block].get(k - i, l - j);
					outImage.set(k, l, pix);
					if (multi) {
						for (int t=0;t<extraTemplates.size();t++) {
							pix = extra_patch_list.get(t)[block].get(k - i, l - j);
							extraOutImages.get(t).set(k,l, pix);
						}
					}
				}
			}
			// Boundary line display
			if (drawBoundary) {
				for ( int k = 0; k < blockSize; k++) {
					float[] pix = { 255.0f, 0.0f, 0.0f };
					outImage.set( i + boundary[k], k, pix );
					if (multi)
						for (int t=0;t<extraTemplates.size();t++)
							extraOutImages.get(t).set(i + boundary[k],k,pix);
				}
			}
		} else if ( i == 0 && j > 0 ) {
			// Top overlap
			boundary = minimumBoundaryCut( transpose(horzErr) );
			// The transposed strip makes the cut give one row offset per block column; here l
			// walks columns and k walks rows.
			for ( int l = i; l < i + blockSize; l++ ) {
				for ( int k = (merge) ? j + boundary[l - i] : j; k < j + blockSize; k++ ) {
					float[] pix = patch_list[block].get(l - i, k - j);
					outImage.set( l,k, pix );
					if (multi)
						for (int t=0;t<extraTemplates.size();t++) {
							pix = extra_patch_list.get(t)[block].get(l - i, k - j);
							extraOutImages.get(t).set(l, k, pix);
						}
				}
			}
			if (drawBoundary) {
				for ( int k = 0; k < blockSize; k++) {
					float[] pix = { 255.0f, 0.0f, 0.0f };
					outImage.set( k, j + boundary[k], pix );
					if (multi) 
						for (int t=0;t<extraTemplates.size();t++)
							extraOutImages.get(t).set(k, j + boundary[k], pix);
				}
			}
		} else {
			// In this mode the corner where both overlaps meet is not written by the merge loops,
			// so it keeps the pixels already in the output.
			int[] v_boundary = minimumBoundaryCut( vertErr );
			int[] h_boundary = minimumBoundaryCut( transpose(horzErr) );
			if (! merge) {
				for ( int l = j; l < j + blockSize; l++ ) {
					for ( int k = i; k < i + blockSize; k++ ) {
						float[] pix = patch_list[block].get(k - i, l - j);
						outImage.set( k, l, pix );
					}
				}
			} else {
				// Top right
				for ( int k = i + overlap; k < i + blockSize; k++ ) {
					// Columns from i+overlap onward are written from their horizontal seam row
					// downward; since each seam row is below overlap, this covers the whole lower
					// right of the block.
					for ( int l = j + h_boundary[k - i]; l < j + blockSize; l++ ) {
						float[] pix = patch_list[block].get(k - i, l - j);
						outImage.set(k, l, pix);
						if (multi)
							for (int t=0;t<extraTemplates.size();t++)
								extraOutImages.get(t).set(k,l,extra_patch_list.get(t)[block].get(k - i, l - j));
					}
				}
				// Bottom left
				for ( int l = j + overlap; l < j + blockSize; l++ ) {
					// Rows below the top overlap, from the vertical seam up to the end of the left
					// overlap, complete the left strip under the corner.
					for ( int k = i + v_boundary[l - j]; k < i + overlap; k++ ) {
						float[] pix = patch_list[block].get(k - i, l - j);
						outImage.set( k, l, pix );
						if (multi)
							for (int t=0;t<extraTemplates.size();t++)
								extraOutImages.get(t).set(k,l,extra_patch_list.get(t)[block].get(k - i, l - j));
					}
				}
			}
			if (drawBoundary) {
				// Vertical boundary
				for ( int k = 0; k < blockSize; k++ ) {
					float[] pix = {255.0f, 0.0f, 0.0f};
					outImage.set( i + v_boundary[k], j + k, pix);
					if (multi) 
						for (int t=0;t<extraTemplates.size();t++)
							extraOutImages.get(t).set(i + v_boundary[k], j + k, pix);
				}
				// Horizontal boundary
				for ( int k = 0; k < blockSize; k++ ) {
					float[] pix = {255.0f, 0.0f, 0.0f};
					outImage.set( i + k, j + h_boundary[k], pix );
					if (multi) 
						for (int t=0;t<extraTemplates.size();t++)
							extraOutImages.get(t).set(i + k, j + h_boundary[k], pix);
				}
			}
		}
	}
	
	/**
	 * Returns a patch index. The first cell takes a uniformly random patch; other cells score
	 * every patch by squared overlap error against the output, then draw at random among those
	 * within tolerance of the best score.
	 */
	public int searchBestBlock( int i, int j, FloatImage vertErr, FloatImage horizErr) {
		int res = -1;
		float[] distances = new float[patch_list.length];
		float minDist = Float.MAX_VALUE;
		
		if ( i == 0 && j == 0 ) {
			// First patch
			return (new Random()).nextInt(patch_list.length);
		} 
		if ( i > 0 && j == 0 ) {
			// Only left overlap
			for ( int l = 0; l < patch_list.length; l++ ) {
				vertErr = getVerticalOverlapDist( l, i, j, distances );
				horizErr = null;
				// Zero distances are not taken as the minimum here, yet they still pass the
				// tolerance test below. If every distance is zero, minDist stays at
				// Float.MAX_VALUE, the threshold becomes infinite in float arithmetic, and all
				// patches qualify.
				if ( distances[l] < minDist && distances[l] != 0) {						
					minDist = distances[l];	
				}
			}
			/* Gives a vector with all the best blocks according to the tolerance
			 * and then select randomly one of the best blocks.
			 */
			Vector<Integer> bestBlocks = new Vector<Integer>();
			for ( int p = 0; p < patch_list.length; p++ ) {
				if ( distances[p] <= minDist * ( 1 + tolerance ) ) {
					bestBlocks.add( p );
				}
			}
			// The candidate list is never empty, because the patch holding minDist always passes
			// the test, and so does every patch if minDist was not lowered.
			res = bestBlocks.get( (new Random()).nextInt( bestBlocks.size() ) );
		} else if ( i == 0 && j > 0 ) {
			// Only top overlap
			for ( int l = 0; l < patch_list.length; l++ ) {
				horizErr = getHorizontalOverlapDist( l, i, j, distances );
				vertErr = null;
				if ((distances[l] < minDist) && (distances[l] != 0)) {					
					minDist = distances[l];						
				}
			}
			/* Gives a vector with all the best blocks according to the tolerance
			 * and then select randomly one of the best blocks.
			 */
			Vector<Integer> bestBlocks = new Vector<Integer>();
			for ( int p = 0; p < patch_list.length; p++ ) {
				if ( distances[p] <= minDist * ( 1 + tolerance ) ) {
					bestBlocks.add( p );
				}
			}
			res = bestBlocks.get( (new Random()).nextInt( bestBlocks.size() ) );
		} else {
			// Both left and top overlaps
			float[] v_dists = new float[distances.length];
			float[] h_dists = new float[distances.length];
			float v_minDist = Float.MAX_VALUE;
			float h_minDist = Float.MAX_VALUE;
			for ( int l = 0; l < patch_list.length; l++ ) {
				vertErr = getVerticalOverlapDist( l, i, j, v_dists );
				horizErr = getHorizontalOverlapDist( l, i, j, h_dists );
				// The cost is the sum of the left and top strip errors, so the shared corner
				// pixels count twice; unlike the single-overlap cases, a zero total can become the
				// minimum.
				distances[l] = v_dists[l] + h_dists[l];
				if ( distances[l] < minDist) {
					minDist = distances[l];						
				}
			}
			/* Gives a vector with all the best blocks according to the tolerance
			 * and then select randomly one of the best blocks.
			 */
			Vector<Integer> bestBlocks = new Vector<Integer>();
			for ( int p = 0; p < patch_list.length; p++ ) {
				if ( distances[p] <= minDist * ( 1 + this.tolerance ) ) {
					bestBlocks.add( p );
				}
			}
			res = bestBlocks.get( (new Random()).nextInt( bestBlocks.size() ) );
		}
		
		return res;
	}
	
	/**
	 * Calculates the vertical overlap distance.
	 */
	public FloatImage getVerticalOverlapDist( int patch, int i, int j, float[] distances ) {
		// The strip is overlap columns wide and blockSize rows high, compared with the patch's
		// left columns. Each cell holds the squared Euclidean distance over channels: v1 {1,2}
		// against v2 {0,4} gives 1 + 4 = 5.
		FloatImage res = new FloatImage( overlap, blockSize );
		MultiChannelFloatImage thePatch = patch_list[ patch ];
		for(int k = 0; k < res.getWidth(); k++ ) {
			for(int l = 0; l < res.getHeight(); l++ ) {
				float[] v1 = outImage.get(i + k, j + l);
				float[] v2 = thePatch.get(k, l );
				float dist = 0f;
				for(int m = 0; m < v1.length; m++ ) dist += Math.pow(Math.abs(v1[m] - v2[m]),2);
				res.set(k, l, dist);
				// The sum is added, not assigned, so the entry for this patch must start at zero;
				// callers pass fresh arrays.
				distances[patch] += dist;
			}
		}
		return res;
	}
	
	/**
	 * Calculates the horizontal overlap distance.
	 */
	public FloatImage getHorizontalOverlapDist( int patch, int i, int j, float[] distances ) {
		// Same measure over the top strip, blockSize columns by overlap rows. The absolute
		// differences are written into v1 before squaring.
		FloatImage res = new FloatImage( blockSize, overlap );
		MultiChannelFloatImage thePatch = patch_list[ patch ];
		for(int k = 0; k < res.getWidth(); k++ ) {
			for(int l = 0; l < res.getHeight(); l++ ) {
				float[] v1 = outImage.get(i + k, j + l);
				float[] v2 = thePatch.get(k, l );
				float dist = 0f;
				for(int m = 0; m < v1.length; m++ ) {
					v1[m] = Math.abs(v1[m] - v2[m]);
					dist += Math.pow(v1[m], 2 );
				}
				res.set(k, l, dist);
				distances[patch] += dist;
			}
		}
		return res;
	}

	/**
	 * Finds a top-to-bottom seam through an error strip and returns one column per row. It assumes
	 * the strip has blockSize rows and at least two columns. The strip is overwritten with
	 * cumulative costs.
	 */
	public int[] minimumBoundaryCut( FloatImage err ) {
		int[] res = new int[blockSize];
		// Dynamic Programming (forward phase)
		for ( int j = 1; j < err.getHeight(); j++ ) {
			for ( int i = 0; i < err.getWidth(); i++ ) {
				// Each cell adds the cheapest of its up to three neighbours in the row above. With
				// rows [1,5,2] and [4,1,3], row two becomes [5,2,5].
				if ( i == 0) {
					err.set( i, j, err.get( i, j ) + 
						Math.min( err.get( i, j - 1 ), err.get( i + 1, j - 1 ) ) );
				} else if ( i == err.getWidth() - 1 ) {
					err.set( i, j, err.get( i, j ) +
							Math.min( err.get( i - 1, j - 1 ), err.get( i, j - 1 ) ) );
				} else {
					err.set( i, j, err.get( i, j ) +
							Math.min( err.get( i - 1, j - 1), 
							Math.min( err.get( i, j - 1), err.get( i + 1, j - 1 ) ) ) );
				}
			}
		}
		// Backward phase
		int endMinIndex = 0;
		float endMinErr = Float.MAX_VALUE;
		// Find minimum at the end if exists
		for ( int i = 0; i < err.getWidth(); i++ ) {
			// The scan is strict, so ties go to the leftmost column.
			if ( err.get( i, err.getHeight() - 1 ) < endMinErr){
				endMinErr = err.get( i, err.getHeight() -1 );
				endMinIndex = i;
			}
		}
	
		// Walks upward from the cheapest end, moving at most one column per row to the neighbour
		// with the lowest cumulative cost. In the example above it ends at column 1, row one's
		// neighbours 1, 5, 2 send it to column 0, and the result is [0,1].
		res[ res.length - 1 ] = endMinIndex;
		for ( int j = 1; j < err.getHeight(); j++ ) {
			int row = err.getHeight() - 1 - j;
			if ( endMinIndex == err.getWidth() - 1 ) {
				float e1 = err.get( endMinIndex - 1, row );
				float e2 = err.get( endMinIndex, row );
				if ( e1 < e2 ) endMinIndex--;
				res[ res.length - j - 1 ] = endMinIndex;
			} else if ( endMinIndex == 0 ) {
				float e1 = err.get( endMinIndex, row );
				float e2 = err.get( endMinIndex + 1, row );
				if ( e2 < e1 ) endMinIndex++;
				res[ res.length - j - 1 ] = endMinIndex;
			} else {
				float e1 = err.get( endMinIndex - 1, row );
				float e2 = err.get( endMinIndex, row );
				float e3 = err.get( endMinIndex + 1, row );
				// A move happens only on a strict win, so on ties the seam stays in its column.
				if ( e1 < e2 && e1 < e3 ) endMinIndex--;
				else if ( e3 < e1 && e3 < e2 ) endMinIndex++;
				res[ res.length - j - 1 ] = endMinIndex;
			}
		}
		return res;
	}
	
	/**
	 * Returns the transpose of an image
	 * @param in
	 * @return transpose of 'in'
	 */
	FloatImage transpose (FloatImage in) {
		// Swaps width and height, turning the blockSize×overlap top strip into the
		// overlap×blockSize shape that minimumBoundaryCut expects.
		FloatImage res = new FloatImage( in.getHeight(), in.getWidth() );
		for (int i = 0; i < in.getWidth(); i++) {
			for (int j = 0; j < in.getHeight(); j++) {
				res.set(j, i, in.get( i, j ));
			}
		}
		return res;
	}
}
