/*
 * Builds a Delaunay triangulation by inserting points one at a time inside a very large enclosing
 * triangle. For each point, insert walks to the triangle that contains it and collects every
 * triangle whose circumcircle holds the point. The cavity's boundary is recorded as a linked edge
 * list, and new triangles are fanned from the point to that boundary. Freed cavity slots go on
 * delaunayStack and are reused before fresh ones. Slot 0 is the null triangle meaning no
 * neighbour, and finally every triangle touching an enclosing vertex is removed and the array
 * compacted.
 */
package Braratia;

import java.awt.geom.Point2D;

public class TessGen {

    /**
     * Slot 0 never holds a real triangle, so a t[] entry of 0 means no neighbour; in the edge-list
     * head, a vertex of 0 means not yet set.
     */
    public static final int NULL = 0;

    Point2D.Float[] delaunayVertices;
    /**
     * t[i] is the triangle across the edge from v[i] to v[(i+1)%3]; vertices are ordered so that
     * no interior point is rightOf any edge.
     */
    DelaunayTriangle[] delaunayTriangulation;
    /**
     * Next never-used slot; slot 1 holds the enclosing triangle, so this starts at 2.
     */
    int delaunayFreeTriangle;
    int delaunayStackTop,
            delaunayStacksize,
            delaunayLookHereForTriangles;
    int[] delaunayStack;

    edgeNode edgeListPointer;

    /**
     * With n+3 vertices and a three-vertex hull there are 2(n+3)-2-3 = 2n+1 triangles, and slot 0
     * makes 2n+2; for n = 4 that is slots 1 to 9 plus the null slot. The stack gets the same
     * bound.
     */
    public void initialise(int n) {

        // stack
        delaunayStacksize = 2 * n + 2;
        delaunayStack = new int[delaunayStacksize];
        delaunayStackTop = 0;

        // triangulation
        delaunayTriangulation = new DelaunayTriangle[2 * n + 2];
        for (int i = 0; i < delaunayTriangulation.length; i++) {
            delaunayTriangulation[i] = new DelaunayTriangle();
        }

        // vertices, plus three for the bounding triangle
        delaunayVertices = new Point2D.Float[n + 3];
        for (int i = 0; i < delaunayVertices.length; i++) {
            delaunayVertices[i] = new Point2D.Float();
        }
    }

    /**
     * Returns live triangles compacted from slot 1, with unused slots set to -1. Returns null for
     * fewer than three points or a failed insertion. The bounds passed in are only starting values
     * that widen to cover every point.
     */
    public DelaunayTriangle[] delaunay(Point2D.Float points[], int n,
            float left, float right, float top, float bottom) {
        // grow left/right and top/bottom so that they bound all the points
        int i;
        for (i = 0; i < n; ++i) {
            left = points[i].x < left ? points[i].x : left;
            top = points[i].y < top ? points[i].y : top;
            right = points[i].x > right ? points[i].x : right;
            bottom = points[i].y > bottom ? points[i].y : bottom;
        }
        if (n < 3) {
            errorX("Need at least three points for a triangulation.");
            return null;
        }
        initialise(n);

        // Three points need no insertion: triangle 1 is the input in the given order with no
        // neighbours, and slot 2 is marked empty.
        if (n == 3) {
            for (i = 0; i < 3; ++i) {
                delaunayTriangulation[1].v[i] = i;
                delaunayTriangulation[1].t[i] = 0;
                delaunayTriangulation[2].v[i] = -1;
                delaunayTriangulation[2].t[i] = -1;
                delaunayTriangulation[0].v[i] = 0;
                delaunayTriangulation[0].t[i] = 0;
            }
            return (delaunayTriangulation);
        }
        delaunayFreeTriangle = 2;

        // Create the outer triangle
        for (i = 0; i < n; ++i) {
            delaunayVertices[i].x = points[i].x;
            delaunayVertices[i].y = points[i].y;
        }
        // Enclosing vertices n, n+1 and n+2, a thousand box sizes out, so that the huge
        // circumcircle of nearly collinear points along an edge of the box stays clear of them.
        // For left=0, right=10, top=0, bottom=10 they are (-10000,-10000), (10010,-10000) and
        // (5,20010).
        float farX = 1000.0f * (right - left), farY = 1000.0f * (bottom - top);
        delaunayVertices[n].x = left - farX;
        delaunayVertices[n].y = top - farY;
        delaunayVertices[n + 1].x = right + farX;
        delaunayVertices[n + 1].y = top - farY;
        delaunayVertices[n + 2].x = (left + right) / 2.0f;
        delaunayVertices[n + 2].y = bottom + 2.0f * farY;

        for (i = 0; i < 3; ++i) {
            delaunayTriangulation[1].v[i] = n + i;
            delaunayTriangulation[1].t[i] = 0;
            delaunayTriangulation[0].v[i] = 0;
            delaunayTriangulation[0].t[i] = 0;
        }
        delaunayLookHereForTriangles = 1;
        for (i = 0; i < n; ++i) {
            // On failure the enclosing triangles are still stripped before null is returned.
            if (insert(i) != 1) {
                removeBoundingTriangle(delaunayTriangulation, n);
                return null;
            }
        }
        removeBoundingTriangle(delaunayTriangulation, n);

        return delaunayTriangulation;
    }

    /**
     * Returns 1 after an insertion, or when the point coincides with a vertex of its containing
     * triangle; in that case the point is silently left out. Returns 0 if location, cavity search
     * or retriangulation fails.
     */
    int insert(int newVertex) {
        int triangle;
        delaunayLookHereForTriangles = findTriangle(newVertex,
                delaunayLookHereForTriangles, 0);
        triangle = delaunayLookHereForTriangles;
        if (triangle < 0)
            return (0);
        // Check that it isn't already a vertex;
        Point2D.Float newp = delaunayVertices[newVertex], test;

        for (int i = 0; i < 3; ++i) {
            test = delaunayVertices[delaunayTriangulation[triangle].v[i]];
            if (test.x == newp.x && test.y == newp.y)
                return (1);
        }

        edgeNode edgeList = findInsertionPolygon(newVertex, triangle);
        if (edgeList == null)
            return (0);
        if (!retriangulate(newVertex, edgeList)) {
            return (0);
        }

        return (1);
    }

    /**
     * If the point is not strictly right of any edge, it lies in this triangle or on its border.
     * Otherwise the walk recurses into each neighbour across an edge the point is right of and
     * takes the first success. Returns -1 at the null triangle or when no branch succeeds.
     */
    int findTriangle(int newVertex, int startTriangle, int depth) {
        int newTriangle;
        boolean found, inside;
        boolean[] toRightOf = new boolean[3];
        int i;

        if (depth > 3000)
            System.out.println("depth = " + depth + ", newVertex = "
                    + newVertex + ", startTriangle = " + startTriangle);

        if (startTriangle == NULL) {
            errorX("findTriangle: Being asked to start at the null triangle\n");
            return (-1);
        }

        inside = true;
        newTriangle = 0;
        for (i = 0; i < 3; ++i) {
            toRightOf[i] = rightOf(delaunayTriangulation[startTriangle].v[i],
                    delaunayTriangulation[startTriangle].v[(i + 1) % 3],
                    newVertex);
            if (toRightOf[i])
                inside = false;
        }

        if (inside)
            return (startTriangle);

        found = false;
        for (i = 0; i < 3 && !found; ++i) {
            if (toRightOf[i] && delaunayTriangulation[startTriangle].t[i] != 0) {
                newTriangle = findTriangle(newVertex,
                        delaunayTriangulation[startTriangle].t[i], depth + 1);
                if (newTriangle >= 0)
                    found = true;
            }
        }

        if (found)
            return (newTriangle);
        errorX("findTriangle: can't find " + "containing triangle\n");
        return (-1);
    }

    /**
     * True when the cross product of A->B and A->P is negative. With A=(0,0) and B=(1,0), P=(0,-1)
     * gives -1, so true; P=(0,1) gives 1, so false. Points on the line give false.
     */
    boolean rightOf(int A, int B, int P) {
        float APx, APy, ABx, ABy; // vectors
        APx = delaunayVertices[P].x - delaunayVertices[A].x;
        APy = delaunayVertices[P].y - delaunayVertices[A].y;
        ABx = delaunayVertices[B].x - delaunayVertices[A].x;
        ABy = delaunayVertices[B].y - delaunayVertices[A].y;
        return (APy * ABx < APx * ABy);
    }

    /**
     * The containing triangle always belongs to the cavity, so it goes on the free stack first.
     * The head node carries only the first boundary vertex; each later node holds the next
     * boundary vertex and the triangle outside that edge.
     */
    edgeNode findInsertionPolygon(int newVertex, int containingTriangle) {
        edgeNode edgeList;

        if (!push(containingTriangle)) {
            return null;
        }
        edgeList = new edgeNode();
        edgeList.next = null;
        edgeList.v = 0;
        edgeList.t = 0;
        edgeListPointer = edgeList;
        for (int i = 0; i < 3; ++i) {
            if (!genTree(delaunayTriangulation[containingTriangle].t[i],
                    newVertex, delaunayTriangulation[containingTriangle].v[i],
                    delaunayTriangulation[containingTriangle].v[(i + 1) % 3])) {
                return null;
            }
        }
        return (edgeList);
    }

    /**
     * If the triangle across edge B-A exists and its circumcircle holds newVertex, it joins the
     * cavity: its other two edges are explored recursively and its slot is pushed for reuse.
     * Otherwise B-A is a boundary edge, appended with currentTriangle, possibly null, as the
     * outside triangle. Recursing in vertex order keeps the edges in order around the cavity.
     */
    boolean genTree(int currentTriangle, int newVertex, int B, int A) {
        int C = 0;
        int i, father;
        if (currentTriangle != NULL)
            for (i = 0; ((C = delaunayTriangulation[currentTriangle].v[i]) == A || C == B); ++i)
                ;
        if (currentTriangle != NULL
                && insideCircle(A, B, C, newVertex) != false) {
            // Determine the triangle which we should check next
            for (father = 0; delaunayTriangulation[currentTriangle].v[father] != A; ++father)
                ;
            // now all triangles emanating from vertex A must be checked.
            for (i = (father + 1) % 3; i != father; i = (i + 1) % 3) {
                if (!genTree(delaunayTriangulation[currentTriangle].t[i],
                        newVertex,
                        delaunayTriangulation[currentTriangle].v[i],
                        delaunayTriangulation[currentTriangle].v[(i + 1) % 3])) {
                    return (false);
                }
            }
            if (!push(currentTriangle)) {
                return (false);
            }
        } else {
            if (!addEdge(B, currentTriangle, A)) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * P is strictly inside when angles ACB and APB sum to more than 180 degrees. Two non-obtuse
     * angles mean outside and two obtuse ones mean inside; in mixed cases the sign of sin(L+M)
     * decides. With A=(0,0), B=(2,0), C=(1,1) and P=(1,-0.5): cosL=0, cosM=-0.75, sinL=2, sinM=1,
     * so sinLM=-1.5 and the result is true. P=(1,-1) lies on the circle and gives false.
     */
    boolean insideCircle(int A, int B, int C, int P) {
        Point2D.Float AC = new Point2D.Float(); // AC = A - C
        Point2D.Float BC = new Point2D.Float(); // BC = B - C
        Point2D.Float AP = new Point2D.Float(); // AP = A - P
        Point2D.Float BP = new Point2D.Float(); // BP = B - P
        float cosL, cosM, sinL, sinM;
        AC.x = delaunayVertices[A].x - delaunayVertices[C].x;
        AC.y = delaunayVertices[A].y - delaunayVertices[C].y;
        BC.x = delaunayVertices[B].x - delaunayVertices[C].x;
        BC.y = delaunayVertices[B].y - delaunayVertices[C].y;
        AP.x = delaunayVertices[A].x - delaunayVertices[P].x;
        AP.y = delaunayVertices[A].y - delaunayVertices[P].y;
        BP.x = delaunayVertices[B].x - delaunayVertices[P].x;
        BP.y = delaunayVertices[B].y - delaunayVertices[P].y;
        // cosin[L] = cos(angle ACB), cosin[M] = cos(angle APB)
        cosL = AC.x * BC.x + AC.y * BC.y;
        cosM = BP.x * AP.x + BP.y * AP.y;

        if (cosL >= 0 && cosM >= 0)
            return (false);
        if (cosL < 0 && cosM < 0)
            return (true);

        sinL = AC.x * BC.y - BC.x * AC.y;
        sinM = BP.x * AP.y - AP.x * BP.y;

        float sinLM = (sinL * cosM + sinM * cosL);
        return (sinLM < 0);
    }

    /**
     * Each call must start where the previous edge ended, so the list chains consecutive boundary
     * vertices; the first call records P in the head.
     */
    boolean addEdge(int P, int T, int Q) {
        if (edgeListPointer.v == NULL) {
            edgeListPointer.v = P;
        } else {
            if (edgeListPointer.v != P) {
                errorX("edge data is inconsistent");
                return (false);
            }
        }
        edgeListPointer.next = new edgeNode();
        edgeListPointer = edgeListPointer.next;
        edgeListPointer.v = Q;
        edgeListPointer.t = T;
        edgeListPointer.next = null;
        return (true);
    }

    /**
     * Each new triangle is (newVertex, previous boundary vertex, next boundary vertex). t[0] is
     * the previous fan triangle, t[1] the exterior triangle across the boundary edge, and t[2] is
     * set when the next one is made.
     */
    boolean retriangulate(int newVertex, edgeNode edgeList) {
        int firstVertex = NULL, prevVertex = NULL, firstTriangle = NULL, prevTriangle = NULL, currentTriangle = NULL, exterior = NULL;

        prevVertex = firstVertex = edgeList.v;
        prevTriangle = NULL;
        while ((edgeList = edgeList.next) != null) {
            Point2D.Float A = delaunayVertices[newVertex];
            Point2D.Float B = delaunayVertices[prevVertex];
            Point2D.Float C = delaunayVertices[edgeList.v];

            // An edge collinear with the new vertex would give a flat triangle, so it is skipped
            // without advancing prevVertex.
            if ((B.x - A.x) * (C.y - A.y) == (B.y - A.y) * (C.x - A.x))
                continue;

            currentTriangle = nextFreeTriangle();
            delaunayTriangulation[currentTriangle].v[0] = newVertex;
            delaunayTriangulation[currentTriangle].v[1] = prevVertex;
            prevVertex = edgeList.v;
            delaunayTriangulation[currentTriangle].v[2] = prevVertex;
            delaunayTriangulation[currentTriangle].t[0] = prevTriangle;
            exterior = edgeList.t;
            delaunayTriangulation[currentTriangle].t[1] = exterior;
            if (prevTriangle != NULL) {
                delaunayTriangulation[prevTriangle].t[2] = currentTriangle;
            } else
                firstTriangle = currentTriangle;

            prevTriangle = currentTriangle;

            // For the exterior vertex k absent from the new triangle, the shared edge is the one
            // opposite it, starting at index (k+1)%3.
            if (exterior != NULL) {
                int nonAdjPoint = -1;
                boolean found;
                do {
                    ++nonAdjPoint;
                    found = true;
                    for (int i = 0; i < 3; ++i) {
                        if (delaunayTriangulation[currentTriangle].v[i] == delaunayTriangulation[exterior].v[nonAdjPoint]) {
                            found = false;
                        }
                    }
                } while (!found && nonAdjPoint < 3);
                if (!found) {
                    errorX("Error in retriangulate:\n"
                            + "Can't find Point2D.Float in exterior"
                            + " triangle not adjacent to current triangle");
                    return (false);
                }
                delaunayTriangulation[exterior].t[(nonAdjPoint + 1) % 3] = currentTriangle;
            }
        }
        delaunayTriangulation[firstTriangle].t[0] = currentTriangle;
        delaunayTriangulation[currentTriangle].t[2] = firstTriangle;
        if (delaunayTriangulation[currentTriangle].v[2] != firstVertex) {
            errorX("Error in retriangulation:\n"
                    + "Ends of edge list do not match");
            return (false);

        }
        return (true);
    }

    /**
     * Each triangle using a vertex of index n or above is unlinked from its neighbours. The last
     * live triangle is then moved into its slot with its neighbours repointed, and the vacated end
     * slot is set to -1. i stays put, so the moved triangle is tested too.
     */
    void removeBoundingTriangle(DelaunayTriangle[] triangle, int n) {
        int i, j, k, numTriangles, adjacent;
        boolean remove;

        numTriangles = 2 * n + 1;
        i = 1;
        while (i <= numTriangles) {
            remove = false;
            for (j = 0; j < 3; ++j)
                if (triangle[i].v[j] >= n)
                    remove = true;
            if (remove) {
                for (j = 0; j < 3; ++j)
                    if ((adjacent = triangle[i].t[j]) != NULL)
                        for (k = 0; k < 3; ++k)
                            if (triangle[adjacent].t[k] == i)
                                triangle[adjacent].t[k] = NULL;
                // An unused slot sums to -3, while a live triangle has three distinct vertices
                // summing to at least 0+1+2 = 3.
                while ((triangle[numTriangles].v[0]
                        + triangle[numTriangles].v[1] + triangle[numTriangles].v[2]) <= 0)
                    --numTriangles;
                for (j = 0; j < 3; ++j) {
                    triangle[i].t[j] = triangle[numTriangles].t[j];
                    triangle[i].v[j] = triangle[numTriangles].v[j];
                    if ((adjacent = triangle[numTriangles].t[j]) != NULL)
                        for (k = 0; k < 3; ++k)
                            if (triangle[adjacent].t[k] == numTriangles)
                                triangle[adjacent].t[k] = i;
                }
                // Clear bits of memory to which nothing points
                for (j = 0; j < 3; ++j) {
                    triangle[numTriangles].t[j] = (-1);
                    triangle[numTriangles].v[j] = (-1);
                }
                --numTriangles;
            } else
                ++i;
        }

    }

    int nextFreeTriangle() {
        return (delaunayStackTop != 0) ? delaunayStack[--delaunayStackTop]
                : (delaunayFreeTriangle++) + 1 - 1;
    }

    boolean push(int triang) {
        if (delaunayStackTop >= delaunayStacksize) {
            errorX("Stack full");
            return (false);
        }
        delaunayStack[delaunayStackTop++] = triang;
        return (true);
    }

    int pop() {
        if (delaunayStackTop == 0) {
            errorX("Stack empty");
            return -1;
        }
        return (delaunayStack[--delaunayStackTop]);
    }

    /**
     * Errors are only printed; callers report failure through their return values.
     */
    void errorX(String string) {
        System.out.println(string);
    }

}
