/*
 * Same node shape as edgeNode, linking to edgeNode3D.
 */
package Braratia;

class edgeNode3D {
	int v;
	int t;
	edgeNode3D next;
}
