package Braratia;

/**
 * Slot 0 is the null triangle; each DelaunayTriangle has neighbour t[i] across edge v[i] to
 * v[(i+1)%3].
 */
public class TessGen3D {
Vector3[] delaunayVertices;
DelaunayTriangle[] delaunayTriangulation;
int delaunayFreeTriangle, delaunayStackTop,
delaunayStacksize, delaunayLookHereForTriangles, delaunayStack[];
edgeNode edgeListPointer;
public static final int NULL = 0; //null triangle
public void initialise(int npts){
  // Freed triangle slots are recycled through this stack, so it needs no more room than the
  // triangle array.
  delaunayStacksize = 2*npts+2;
  delaunayStack = new int[delaunayStacksize];
  delaunayStackTop = 0;
  delaunayTriangulation = new DelaunayTriangle[2*npts+2];
  for(int i = 0; i<delaunayTriangulation.length;i++){
    delaunayTriangulation[i] = new DelaunayTriangle();
  }
  // Three extra slots hold the bounding triangle's vertices after the npts input points.
  delaunayVertices = new Vector3[npts+3];
  for(int i = 0; i<delaunayVertices.length;i++){
    delaunayVertices[i] = new Vector3();
  }
}
/**
 * The bounds are starting values widened by the points; note zmax comes before zmin.
 */
public DelaunayTriangle[] delaunay(Vector3[] points, int npts,float xmin, float xmax, float ymin, float ymax, float zmax, float zmin) {
     for (int i=0; i<npts; i++) {
      xmin = points[i].x < xmin? points[i].x : xmin;
      ymin = points[i].y < ymin? points[i].y : ymin;
      xmax = points[i].x > xmax? points[i].x : xmax;
      ymax = points[i].y > ymax? points[i].y : ymax;
      zmin = points[i].z < zmin? points[i].z : zmin;
      zmax = points[i].z > zmax? points[i].z : zmax;
    }
    if (npts < 4) {
    errorX("Need at least four points for a triangulation.");
    return null;
  }
  initialise(npts);
  // Slots 0 (null) and 1 (bounding) are taken, so fresh triangles start at 2.
  delaunayFreeTriangle = 2;
  for (int i=0; i<npts; i++) {
    delaunayVertices[i].x = points[i].x;
    delaunayVertices[i].y = points[i].y;
  }
  delaunayVertices[npts].x = 2*xmin - xmax;
  delaunayVertices[npts].y = 2*ymin - ymax;
  delaunayVertices[npts+1].x = 2*xmax - xmin;
  delaunayVertices[npts+1].y = 2*ymin - ymax;
  delaunayVertices[npts+2].x = (xmin+xmax)/2;
  delaunayVertices[npts+2].y = 3*ymax - 3*ymin;
  // For x and y in [0,10] these give (-20000,20010), (-20000,-59990) and (60000,20010), a right
  // triangle whose edges all clear the box, a thousand box sizes out, so that the huge
  // circumcircle of nearly collinear points along an edge of the box stays clear of them.
  float margin = 1000*((xmax-xmin) + (ymax-ymin));
  delaunayVertices[npts].x = xmin - margin;
  delaunayVertices[npts].y = ymax + margin;
  delaunayVertices[npts].z = zmax;
  delaunayVertices[npts+1].x = xmin - margin;
  delaunayVertices[npts+1].y = ymax - 3*margin;
  delaunayVertices[npts+1].z = zmax;
  delaunayVertices[npts+2].x = xmin + 3*margin;
  delaunayVertices[npts+2].y = ymax + margin;
  delaunayVertices[npts+2].z = zmax;
  // Triangle 1 starts as the only triangle, with no neighbours.
  for (int i=0; i<3; i++) {
    delaunayTriangulation[1].v[i] = npts + i;
    delaunayTriangulation[1].t[i] = 0;
    delaunayTriangulation[0].v[i] = 0;
    delaunayTriangulation[0].t[i] = 0;
  }
  // Point location starts from the most recently found triangle, so sorted input walks less.
  delaunayLookHereForTriangles = 1;
  for (int i=0; i<npts; i++)
    if (insert(i) != 1) {
      removeBoundingTriangle(delaunayTriangulation,npts);
      return null;
    }
  removeBoundingTriangle(delaunayTriangulation,npts);
  return delaunayTriangulation;
}
/**
 * Returns 1 on success, including a point with the same x,y as an existing vertex, which is
 * skipped.
 */
int insert(int newVertex) {
  Vector3 newp, test;
  delaunayLookHereForTriangles = findTriangle(newVertex, delaunayLookHereForTriangles);
  if (delaunayLookHereForTriangles < 0) return 0;
  newp = delaunayVertices[newVertex];
  for (int i=0; i<3; i++) {
    test = delaunayVertices[delaunayTriangulation[delaunayLookHereForTriangles].v[i]];
    if (test.x == newp.x && test.y == newp.y)  return(1);
  }
  edgeNode edgeList = findInsertionPolygon(newVertex,delaunayLookHereForTriangles);
  if (edgeList == null) return 0;
  if (retriangulate(newVertex, edgeList) == false) return 0;
  return 1;
}
/**
 * Walks across edges the point lies right of; points on an edge count as inside.
 */
int findTriangle(int newVertex, int startTriangle) {
  DelaunayTriangle tcurr;
  boolean[] toRightOf = new boolean[3];
  int newTriangle = -1;
  if (startTriangle == NULL) {
    errorX("findTriangle: Being asked to start at the null triangle\n");
    return -1;
  }
  tcurr = delaunayTriangulation[startTriangle];
  boolean inside = true;
  for (int i=0; i<3; i++) {
    if (rightOf(tcurr.v[i], tcurr.v[(i+1)%3], newVertex)){
      toRightOf[i] = true;
      inside = false;
    }
    else toRightOf[i] = false;
  }
  if (inside) return startTriangle;
  boolean found = false;
  for (int i=0; i<3; i++){
    if (toRightOf[i] &&
        delaunayTriangulation[startTriangle].t[i] != NULL)
      if ((newTriangle =
              findTriangle(newVertex,
              delaunayTriangulation[startTriangle].t[i]))
              >= 0) found = true;
    if (found) break;
  }
  if (found)return(newTriangle);
  else {
    errorX("findTriangle: can't find containing triangle\n");
    return -1;
  }
}
/**
 * Cross-product sign: A=(0,0), B=(1,0), P=(0,-1) is right; points on line AB are not.
 */
boolean rightOf(int A, int B, int P) {
  float APx = delaunayVertices[P].x - delaunayVertices[A].x;
  float APy = delaunayVertices[P].y - delaunayVertices[A].y;
  float ABx = delaunayVertices[B].x - delaunayVertices[A].x;
  float ABy = delaunayVertices[B].y - delaunayVertices[A].y;
  return APy*ABx < APx*ABy;
}
edgeNode findInsertionPolygon(int newVertex, int containingTriangle) {
  // We have a triangle which contains the point we want to add.
  // Find all the triangles whose circumcircles contain the new point.
  // By this stage of the algorithm the triangles containing the new
  // Point will be those added during the previous iteration.
  if (!push(containingTriangle)) return null;
  // The head node's v=0 means the polygon's start vertex is not yet set.
  edgeNode edgeList = new edgeNode();
  edgeList.next = null;
  edgeList.v= 0;
  edgeList.t= 0;
  edgeListPointer = edgeList;
  for (int i=0; i<3; i++)
    if (!genTree(delaunayTriangulation[containingTriangle].t[i],
    newVertex,
    delaunayTriangulation[containingTriangle].v[i],
    delaunayTriangulation[containingTriangle].v[(i+1)%3]))
      return null;
  return edgeList;
}
/**
 * Neighbours whose circumcircle holds the point are freed and searched further; others contribute
 * edge (B,A).
 */
boolean genTree(int currentTriangle, int newVertex, int B, int A) {
  int C =0;
  // C becomes the vertex of currentTriangle that is neither A nor B.
  if (currentTriangle != 0) {
    for (int i=0;
            (C = delaunayTriangulation[currentTriangle].v[i]) == A || C == B; i++); }
  if (currentTriangle != NULL &&
          insideCircle(A,B,C, newVertex)) {
    int father;
    for (father = 0;
            delaunayTriangulation[currentTriangle].v[father] != A; father ++);
    // Skips index father, the edge shared with the triangle we came from.
    for (int i=(father+1)%3;
            i!=father; i = (i+1)%3)
      if (!genTree(delaunayTriangulation[currentTriangle].t[i],
              newVertex,
              delaunayTriangulation[currentTriangle].v[i],
              delaunayTriangulation[currentTriangle].v[(i+1)%3]))
        return false;
    if (!push(currentTriangle)) return false;
  } else {
    if (!addEdge(B, currentTriangle, A)) return false;
  }
  return true;
}
boolean insideCircle(int A, int B, int C, int P) {
  Vector3 AC = new Vector3();
  Vector3 BC = new Vector3();
  Vector3 AP = new Vector3();
  Vector3 BP = new Vector3();
  AC.x = delaunayVertices[A].x - delaunayVertices[C].x;
  AC.y = delaunayVertices[A].y - delaunayVertices[C].y;
  BC.x = delaunayVertices[B].x - delaunayVertices[C].x;
  BC.y = delaunayVertices[B].y - delaunayVertices[C].y;
  AP.x = delaunayVertices[A].x - delaunayVertices[P].x;
  AP.y = delaunayVertices[A].y - delaunayVertices[P].y;
  BP.x = delaunayVertices[B].x - delaunayVertices[P].x;
  BP.y = delaunayVertices[B].y - delaunayVertices[P].y;
  float cosL = AC.x*BC.x + AC.y*BC.y;
  float cosM = BP.x*AP.x + BP.y*AP.y;
  if (        cosL >= 0  &&  cosM >= 0) return false;
  if ( (      cosL < 0  &&  cosM < 0) ) return true;
  // sinLarge and  sinMore are the sines of the two angles
  // sinLarge is always positive, sinMore can be negative
  // if sinMore is negative the sum of the angles must be greater
  // than pi, if sinMore is positive the sum of the angles must be
  // less than pi
  // the sum of L and M is greater than pi if cosL*sinM + sinL*cosM < 0
  // the sum of L and M is less than or equal to pi if
  // cosL*sinM + sinL*cosM >= 0
  float sinL = AC.x*BC.y - BC.x*AC.y;
  float sinM = BP.x*AP.y - AP.x*BP.y;
  float sinLM = sinL*cosM + sinM*cosL;
  // A point exactly on the circumcircle gives zero and counts as outside.
  return sinLM < 0;
}
/**
 * Each edge must start where the previous one ended, keeping the polygon a closed chain.
 */
boolean addEdge(int P, int T, int Q) {
  // Add one edge into the list. This function doesn't care if the new
  // edge is a duplicate
  if (edgeListPointer.v == 0) edgeListPointer.v = P;
  else if (edgeListPointer.v != P) {
    errorX("edge data is inconsistent");
    return false;
  }
  edgeListPointer.next = new edgeNode();
  edgeListPointer = edgeListPointer.next;
  edgeListPointer.v = Q;
  edgeListPointer.t = T;
  edgeListPointer.next = null;
  return true;
}
boolean retriangulate(int newVertex, edgeNode edgeList) {
  // edgeList is list of edges that compose the polygon that is to be
  // retriangulated.
  // retriangulate builds a fan of triangle descriptors describing triangles
  // to be added to the triangulation.
  int firstVertex = 0, prevVertex=0;
  int firstTriangle =0, prevTriangle=0, currentTriangle = 0, exterior = 0;
  prevVertex = firstVertex = edgeList.v;
  prevTriangle = 0;
  while ((edgeList = edgeList.next) != null) {
    Vector3 A2 = delaunayVertices[newVertex];
    Vector3 B2 = delaunayVertices[prevVertex];
    Vector3 C2 = delaunayVertices[edgeList.v];
    // A collinear edge would give a flat triangle; prevVertex is kept so the next triangle starts
    // from it.
    if (((B2.x-A2.x)*(C2.y-A2.y)) == ((B2.y-A2.y)*(C2.x-A2.x)))continue; // next vertex
    // if collinear test passes build a triangle with three pieces of information
    // triangle descriptor
    // leftmost vertex descriptor second clockwise vertex descriptor
    // exterior edge descriptor
    currentTriangle = nextFreeTriangle();
    // Layout: t[0] previous fan triangle, t[1] exterior, t[2] next fan triangle set on the next
    // pass.
    delaunayTriangulation[currentTriangle].v[0] = newVertex;
    delaunayTriangulation[currentTriangle].v[1] = prevVertex;
    delaunayTriangulation[currentTriangle].v[2] = prevVertex = edgeList.v;
    delaunayTriangulation[currentTriangle].t[0] = prevTriangle;
    delaunayTriangulation[currentTriangle].t[1] = exterior = edgeList.t;
    if (prevTriangle != NULL) {
      delaunayTriangulation[prevTriangle].t[2] = currentTriangle;
    } else firstTriangle = currentTriangle;
    prevTriangle = currentTriangle;
    // Fix the back pointer of the neighbouring triangle to point
    // to the newly created triangle
    if (exterior != NULL) {
      // Not all triangles added have an exterior neighbour
      // test below will find the index of the Vector3 in the exterior triangle
      // that is NOT shared with edgeList.
      int nonAdjPoint = -1;
      boolean found;
      do {
        nonAdjPoint ++;
        found = true;
        for (int i=0; i<3; i++)
          if (delaunayTriangulation[currentTriangle].v[i] ==
                  delaunayTriangulation[exterior].v[nonAdjPoint]) found = false;
      }while(found == false && nonAdjPoint < 3);
      if (found == false) {
        errorX("Error in retriangulate:\nCan't find Vector3 in exterior triangle not adjacent to current triangle");
        return false;
      }
      // The shared edge is opposite nonAdjPoint, so it starts at index nonAdjPoint+1.
      delaunayTriangulation[exterior].t[(nonAdjPoint + 1) % 3] = currentTriangle;
    }
  }
  // Closes the fan into a ring.
  delaunayTriangulation[firstTriangle].t[0] = currentTriangle;
  delaunayTriangulation[currentTriangle].t[2] = firstTriangle;
  if (delaunayTriangulation[currentTriangle].v[2] != firstVertex){
    errorX("Error in retriangulation:\nEnds of edge list do not match");
    return false;
  }
  // the new triangles are now added to the triangle array
  return true;
}
/**
 * Any triangle using a vertex index of npts or more touches the bounding triangle.
 */
void removeBoundingTriangle(DelaunayTriangle[] triangles, int npts) {
  // Remove bounding triangle and any triangles containing it
  int i, j, k, last, triangle;
  boolean remove;
  // i is not advanced after a removal, so the triangle moved into slot i is tested too.
  for (last=2*npts+1, i=1;i<=last;){
      remove = false;
      // if it has a vertex in the list that is greater than npts
      // it is an outer triangle
      for (j =0; j < 3; j++)if (triangles[i].v[j] >= npts) remove = true;
      if (remove){
        // this is scrubbing the link to the deleted triangle
        for (j =0; j < 3; j++) {
        if ((triangle = triangles[i].t[j]) != 0)
          for(k = 0; k < 3; k++)
            if (triangles[triangle].t[k] == i)
              triangles[triangle].t[k] = 0;
      }
      // skip unused slots at the end of the array
      while ((triangles[last].v[0] + triangles[last].v[1] +triangles[last].v[2]) <= 0) last--;
      // The last live triangle fills slot i and its neighbours are relinked to i.
      for(j=0; j<3; j++){
        triangles[i].t[j] = triangles[last].t[j];
        triangles[i].v[j] = triangles[last].v[j];
        if ((triangle = triangles[last].t[j]) != 0)
          for (k=0; k<3;k++)
            if (triangles[triangle].t[k] == last)
              triangles[triangle].t[k] = i;
      }
      for(j=0;j<3;j++){
        // -1 marks the slot as unused and ends the list.
        triangles[last].t[j] = -1;
        triangles[last].v[j] = -1;
      }
      last--;
    }
    else i++;
  }
}
/**
 * Each insertion frees k slots and uses k+2, so n points need 1+2n triangles, slots 1 to 2n+1.
 */
int nextFreeTriangle(){
  if( delaunayStackTop != 0) return (delaunayStack[--delaunayStackTop]);
  else {
    delaunayFreeTriangle++; return delaunayFreeTriangle-1;
  }
}
boolean push(int triang){
   if (delaunayStackTop >= delaunayStacksize) {
    errorX("Stack full");
    return false;
  }
  delaunayStack[delaunayStackTop++] = triang;
  return true;
}
int pop(){
  if (delaunayStackTop == 0) {
    errorX("Stack empty");
    return -1;
  }
  else return (delaunayStack[--delaunayStackTop]);
}
void errorX(String message){
  System.out.println(message);
}
}
