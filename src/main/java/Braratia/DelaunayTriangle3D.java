package Braratia;

class DelaunayTriangle3D 
{
        /** vertex indexes */
        public int v[] = new int[3];
        /** triangle indexes */
        public int t[] = new int[3];
}
