/*
 * Singly linked list node carrying two ints and a next link.
 */
package Braratia;

class edgeNode {
	int v;
	int t;
	edgeNode next;
}
