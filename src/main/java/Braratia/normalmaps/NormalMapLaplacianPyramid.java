/*
 * Declares an empty public class with no fields or methods.
 */
package Braratia.normalmaps;

public class NormalMapLaplacianPyramid 
	{
	}
