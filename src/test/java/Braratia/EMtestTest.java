/*
 * Feeds twelve clicks in two far-apart groups to the EM clustering demo window. It then checks
 * that no mixture component is the best fit for points from both groups. Each click is sent on the
 * event thread and waited for, so the model reflects every click before the checks run.
 */
package Braratia;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class EMtestTest
{
	/** W1: clicks on two far-apart groups give clusters that each stay within one group. */
	@Test
	public void clicksFitSeparateClusters() throws Exception
	{
		EMtest t = new EMtest(400, 400, 10);
		try
		{
			int[][] pts = {{100, 100}, {110, 95}, {95, 112}, {105, 108}, {90, 98}, {115, 105},
				{300, 300}, {310, 290}, {295, 310}, {305, 305}, {290, 296}, {298, 315}};
			for (int[] p : pts)
				EventQueue.invokeAndWait(() -> t.mouseClicked(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, p[0], p[1], 1, false, MouseEvent.BUTTON1)));
			// The model holds three components even though there are only two groups.
			assertEquals(3, t.gmm.getCount());
			Set<Integer> first = new HashSet<Integer>(), second = new HashSet<Integer>();
			for (int i = 0; i < pts.length; i++)
			{
				// sampW holds each sample's weight for every component, and best is the index of
				// the largest weight.
				double[] w = (double[]) t.sampW.elementAt(i);
				int best = 0;
				for (int j = 1; j < w.length; j++)
					if (w[j] > w[best])
						best = j;
				(i < 6 ? first : second).add(best);
			}
			// The intersection is empty only when the two groups never share a winning component.
			first.retainAll(second);
			assertTrue(first.isEmpty());
		}
		finally
		{
			t.removeWindowListener(t);
			t.dispose();
		}
	}
}
