/*
 * Holds an array of Vector3 normals alongside integer width and height fields.
 */
package Braratia.normalmaps;

import Braratia.Vector3;

public class NormalMap 
	{
	Vector3[]	normals;
	int		width, height;
	}
