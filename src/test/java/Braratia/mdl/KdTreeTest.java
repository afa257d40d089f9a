package Braratia.mdl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

public class KdTreeTest
{
	/** The tree's nearest neighbour is the one a linear search finds. */
	@Test
	public void nearestMatchesLinearSearch()
	{
		Random r = new Random(1);
		ArrayList<KdTreePoint> pts = new ArrayList<KdTreePoint>();
		for (int i = 0; i < 200; i++)
			pts.add(new KdTreePoint(new double[] {r.nextDouble(), r.nextDouble()}, i));
		ArrayList<KdTreePoint> copy = new ArrayList<KdTreePoint>(pts);
		KdTree tree = new KdTree(pts);
		for (int q = 0; q < 50; q++)
		{
			KdTreePoint query = new KdTreePoint(new double[] {r.nextDouble(), r.nextDouble()}, null);
			KdTreePoint best = null;
			for (KdTreePoint p : copy)
				if (best == null || KdTree.distance(p.pos, query.pos) < KdTree.distance(best.pos, query.pos))
					best = p;
			assertSame(best, tree.getNearest(query));
		}
	}

	/** Points already in order along the split axis, as on a grid line, build without deep recursion. */
	@Test
	public void buildsFromSortedPoints()
	{
		ArrayList<KdTreePoint> pts = new ArrayList<KdTreePoint>();
		for (int i = 0; i < 100000; i++)
			pts.add(new KdTreePoint(new double[] {i}, i));
		KdTree tree = new KdTree(pts);
		assertEquals(12345, tree.getNearest(new KdTreePoint(new double[] {12345.2}, null)).data);
	}
}
