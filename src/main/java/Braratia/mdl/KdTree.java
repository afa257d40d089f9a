/*
 * Builds a k-d tree over points with equal-length coordinate arrays and answers nearest-neighbour
 * queries. Each node sorts its points on one axis, keeps the median and builds children from the
 * two halves on the next axis. getNearest skips points the query's matches method rejects, and
 * visits the far side of a split only when the best distance so far does not rule it out.
 */
package Braratia.mdl;

import java.util.ArrayList;

public class KdTree {
	KdTree leftChild;
	KdTree rightChild;
	int sortedIndex;
	/**
	 * Number of coordinates, read from the first point; the axes cycle modulo this.
	 */
	int len;
	KdTreePoint position; 
	
	public KdTree(ArrayList<KdTreePoint> points) {
		sortedIndex = 0;
		len = points.get(0).pos.length;
		// Reorders the caller's list in place on axis 0 before splitting.
		quickSort(points, 0, 0, points.size());
		ArrayList<KdTreePoint> leftPoints = new ArrayList<KdTreePoint>();
		ArrayList<KdTreePoint> rightPoints = new ArrayList<KdTreePoint>();
		int i;
		for(i=0 ; i<points.size()/2 ; i++) {
			leftPoints.add(points.get(i));
		}
		// For 5 sorted points, indices 0 and 1 go left, 2 stays here, and 3 and 4 go right.
		position = points.get(i);
		for(i++ ; i<points.size() ; i++) {
			rightPoints.add(points.get(i));
		}
		// With len 2 the axes alternate 0, 1, 0 down the tree.
		if (leftPoints.size()>0) leftChild = new KdTree(leftPoints, (sortedIndex+1)%len);
		if (rightPoints.size()>0) rightChild = new KdTree(rightPoints, (sortedIndex+1)%len);
	}
	
	/**
	 * An empty list fails at points.get(0); the size checks before each recursive call keep it
	 * from happening.
	 */
	public KdTree(ArrayList<KdTreePoint> points, int sortIndex) {
		sortedIndex = sortIndex;
		len = points.get(0).pos.length;
		quickSort(points, sortIndex, 0, points.size());
		ArrayList<KdTreePoint> leftPoints = new ArrayList<KdTreePoint>();
		ArrayList<KdTreePoint> rightPoints = new ArrayList<KdTreePoint>();
		int i;
		for(i=0 ; i<points.size()/2 ; i++) {
			leftPoints.add(points.get(i));
		}
		position = points.get(i);
		for(i++ ; i<points.size() ; i++) {
			rightPoints.add(points.get(i));
		}
		if (leftPoints.size()>0) leftChild = new KdTree(leftPoints, (sortIndex+1)%len);
		if (rightPoints.size()>0) rightChild = new KdTree(rightPoints, (sortIndex+1)%len);
	}
	
	public KdTreePoint getNearest(KdTreePoint position) {
		// -1 marks that no candidate distance exists yet.
		return getNearest(position, null, -1);
	}
	
	public KdTreePoint getNearest(KdTreePoint position, KdTreePoint currentNearest, double currentDistance) {
		double d = distance(position.pos, this.position.pos);
		// Only points the query accepts through matches can become the best candidate.
		if ((currentNearest==null || currentDistance==-1 || d < currentDistance) && position.matches(this.position)) {
			currentNearest = this.position;
			currentDistance = d;
		}
		KdTreePoint result = null;
		if (leftChild==null) {
			if (rightChild==null) {
				return currentNearest; 
			} else {
				result = rightChild.getNearest(position, currentNearest, currentDistance);
			}
		} else if (rightChild==null) {
			result = leftChild.getNearest(position, currentNearest, currentDistance);
		} else {
			if (position.pos[sortedIndex] > this.position.pos[sortedIndex]) {
				result = rightChild.getNearest(position, currentNearest, currentDistance);
				if (result != null) currentDistance = distance(position.pos, result.pos);
				// If the best distance is below the gap to this node's splitting coordinate, the
				// left side can hold nothing closer, so it is skipped.
				if (currentDistance != -1 && currentDistance < position.pos[sortedIndex]-this.position.pos[sortedIndex]) {
					return result;
				} else {
					result = leftChild.getNearest(position, result, currentDistance);
				}
			} else {
				result = leftChild.getNearest(position, currentNearest, currentDistance);
				if(result != null) currentDistance = distance(position.pos, result.pos);
				if (currentDistance != -1 && currentDistance < this.position.pos[sortedIndex]-position.pos[sortedIndex]) {
					return result;
				} else {
					result = rightChild.getNearest(position, result, currentDistance);
				}
			}
		}
		return result;
	}
	
	/**
	 * Euclidean distance over p's length; q needs at least as many coordinates.
	 */
	public static double distance(double[] p, double[] q) {
		double dist = 0;
		for(int i=0 ; i<p.length ; i++) {
			double d = p[i]-q[i];
			dist += d*d;
		}
		return Math.sqrt(dist);
	}
	
	/**
	 * Sorts points[start, start+len) by coordinate index; len here is a count, not the tree's
	 * dimension.
	 */
	public static void quickSort(ArrayList<KdTreePoint> points,  int index, int start, int len) {
		if (len<=1) return;
		int p = start;
		int m = start + len/2;
		KdTreePoint pivot = points.get(m);
		points.set(m, points.get(start));
		points.set(start, pivot);
		// Put all points smaller than the pivot to its left.
		for(int q=start+1 ; q<start+len ; q++) {
			if (points.get(q).pos[index] < pivot.pos[index]) {
				int r = p+1;
				// Moves the smaller point to p, the point after the pivot to q and the pivot to
				// p+1, so the pivot stays just after all smaller points.
				points.set(p, points.get(q));
				points.set(q, points.get(r));
				points.set(r, pivot);
				p = r;
			}
		}
		quickSort(points, index , start, p-start);
		quickSort(points, index , p+1, len-p+start-1);
	}
}
