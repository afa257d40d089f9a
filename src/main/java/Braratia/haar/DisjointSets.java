/*
 * Clusters face detections by union-find: partition links every pair of list elements for which
 * equals holds, and groupRectangles averages each set into one Face and keeps sets with enough
 * members that no stronger set encloses. In array, a negative entry marks a root and grows more
 * negative as union deepens its tree; a non-negative entry is a parent index. Because Face.equals
 * uses a tolerance, sets form by chaining, so two far-apart faces can share a set through a third
 * close to both.
 */
package Braratia.haar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DisjointSets 
{
    private int[] array;
    /**
     * Index i here matches array[i].
     */
    private List objects;

    public DisjointSets(List objects) 
    {
        this.objects = objects;
        int numElements = objects.size();
        array = new int[numElements];
        for (int i = 0; i < array.length; i++) 
        {
            array[i] = -1;
        }
    }

    /**
     * Both arguments must be roots. The more negative root becomes the parent; on a tie root1 wins
     * and drops by one, e.g. union(1,0) with both at -1 sets array[1] to -2 and array[0] to 1.
     */
    public void union(int root1, int root2) 
    {
        if ( array[root2] < array[root1] ) 
        {
            array[root1] = root2;
        }
        else 
        {
            if ( array[root1] == array[root2] ) 
            {
                array[root1]--;
            }
            array[root2] = root1;
        }
    }

    /**
     * Returns the root and points every entry on the path straight at it, so later finds are
     * shorter.
     */
    public int find(int x) 
    {
        if ( array[x] < 0 )
        {
            return x; 
        }
        else 
        {
            array[x] = find( array[x] );
            return array[x];
        }
    }

    /**
     * Makes one equals call per pair and merges their roots, then counts the roots left. labels
     * receives each element's root index, which is not consecutive.
     */
    @SuppressWarnings("unchecked")
    private int partition(ArrayList<Integer> labels) 
    {
        int count = 0;

        // Perform union find
        for (int k = 0; k < objects.size(); k++) 
        {
            for (int j = k+1; j < objects.size(); j++) 
            {
                if ( objects.get(j).equals(objects.get(k)) ) 
                {
                    int set1 = find(j);
                    int set2 = find(k);
                    if (set1 != set2) 
                    {
                        union(set1, set2);
                    }
                }
            }
        }

        for (int i = 0; i < array.length; i++) 
        {
            if (array[i] < 0) 
            {
                count++;
            }
        }

        if (labels != null) 
        {
            for (int i = 0; i < array.length; i++) 
            {
                labels.add(find(i));
            }
        }

        return count;
    }

    /**
     * Replaces rectList in place with one averaged Face per kept set; weights, if given, gets each
     * kept set's member count in the same order. With groupThreshold at or below zero, or an empty
     * list, rectList stays as it is and every weight is 1.
     */
    public static void groupRectangles(List<Face> rectList, int groupThreshold, double eps, ArrayList<Integer> weights) 
    {

        // group all similar rectangles together
        if (groupThreshold > 0 && !rectList.isEmpty() ) 
        {
            ArrayList<Integer> labels = new ArrayList<Integer>();
            DisjointSets ds = new DisjointSets(rectList);
            int nclasses = ds.partition(labels);

            // map each set label to a consecutive class index
            HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
            // Root indices become class numbers 0, 1, 2 in first-seen order; k ends equal to
            // nclasses because each root labels at least itself.
            int k = 0;

            for (int i = 0; i < labels.size(); i++) 
            {
                Integer lab = map.get( labels.get(i) );
                if (lab == null) 
                {
                    map.put(labels.get(i), k++);
                }
            }

            // calculate the average for each class
            ArrayList<Face> rrects = new ArrayList<Face>(nclasses);

            for (int i = 0; i < nclasses; i++) 
            {
                rrects.add(new Face(0,0,0.0));
            }

            int[] rweights = new int[nclasses];

            int nlabels = labels.size();

            for (int i = 0; i < nlabels; i++) 
            {

                int lab = labels.get(i);
                int cls = map.get(lab);

                Face f1 = rrects.get(cls);
                Face f2 = rectList.get(i);

                f1.xOffset += f2.xOffset;
                f1.yOffset += f2.yOffset;
                f1.scale   += f2.scale;

                rweights[cls]++;

            }

            for (int i = 0; i < nclasses; i++) 
            {

                Face r = rrects.get(i);

                if (rweights[i] != 0) 
                {
                    // Sums are scaled by 1/n and truncated, e.g. xOffsets 10, 11 and 13 give 34
                    // times one third, stored as 11.
                    float s = 1.f/rweights[i];
                    r.xOffset = (int)(r.xOffset * s);
                    r.yOffset = (int)(r.yOffset * s);
                    r.scale *= s;
                }
            }

            rectList.clear();

            if (weights != null) 
            {
                weights.clear();
            }

            for (int i = 0; i < nclasses; i++) 
            {
                Face r1 = rrects.get(i);
                int n1 = rweights[i];

                // A set needs more members than groupThreshold to be kept at all.
                if ( n1 > groupThreshold ) 
                {
                    // filter out small face rectangles inside large face rectangles
                    int j = 0;
                    for (j = 0; j < nclasses; j++) 
                    {
                        int n2 = rweights[j];
                        if (j != i && n2 > groupThreshold) 
                        {
                            Face r2 = rrects.get(j);
                            // The margin grows with the enclosing face, e.g. eps 0.2 and r2.scale
                            // 2 give dx = (int)(20*2*0.2) = 8.
                            int dx = (int) (Face.width * r2.scale * eps);
                            int dy = dx;

                            // r1 is dropped when its square lies inside r2's square widened by dx
                            // and either r2 has more members than both 3 and n1, or r1 has fewer
                            // than 3.
                            if ( i != j && 
                                 r1.xOffset >= r2.xOffset - dx && 
                                 r1.yOffset >= r2.yOffset - dy &&
                                 r1.xOffset + Face.width * r1.scale <= r2.xOffset + Face.width * r2.scale + dx &&
                                 r1.yOffset + r1.scale*Face.width <= r2.yOffset + r2.scale*Face.width + dy &&
                                 (n2 > Math.max(3,n1) || n1 < 3) )   
                            {
                                break;
                            }
                        }
                    }

                    // Only a loop that ran to the end without a break keeps r1.
                    if (j == nclasses) 
                    {
                        rectList.add(r1);
                        if (weights != null) 
                        {
                            weights.add(n1);
                        }
                    }
                }
            }
        } 
        else 
        {
            if (weights != null) 
            {
                int sz = rectList.size();
                weights.clear();
                for (int i = 0; i < sz; i++) 
                {
                    weights.add(1);
                }
            }
        }
    }

    public static void groupRectangles(List<Face> rectList, int groupThreshold, double eps) 
    {
        groupRectangles(rectList, groupThreshold, eps, null);
    }

    public static void groupRectangles(List<Face> rectList, ArrayList<Integer> weights, int groupThreshold, double eps) 
    {
        groupRectangles(rectList, groupThreshold, eps, weights);
    }

    /**
     * Runs partition on Integers: values 1,1,2,3,1,2 form sets {0,1,4}, {2,5} and {3}, so it
     * prints Count = 3 and roots 1, 1, 5, 3, 1, 5.
     */
    public static void main(String[] args) 
    {
        ArrayList obs = new ArrayList();

        int[] vals = {1, 1, 2, 3, 1, 2};

        for (int i = 0; i < vals.length; i++) 
        {
            obs.add(new Integer(vals[i]) );
        }

        DisjointSets s = new DisjointSets(obs);
        int count = s.partition(null);

        System.out.println("Count = " + count);
        for (int i = 0; i < obs.size(); i++) 
        {
            System.out.println(vals[i] + " = " + s.find(i));
        }
    }
}
