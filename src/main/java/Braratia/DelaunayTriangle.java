package Braratia;

/**
 * A container class for Delaunay triangles. 
 *
 */
public class DelaunayTriangle 
{
        /** vertex indexes */
        public int v[] = new int[3];
        /** triangle indexes */
        public int t[] = new int[3];
}
