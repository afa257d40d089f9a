package Braratia.oesf;

import Braratia.Template;

import java.util.ArrayList;

/**
 * The 3D shape model's view of a face: projects a posed Template3D to a 2D template.
 */
public class ORASM3D
	{
	/** The points of t3d flagged visible, in order, projected onto the x-y plane. */
	public static Template to2D(Template3D t3d, ArrayList<Boolean> visible)
		{
		Template tem = new Template();
		for (int i = 0; i < visible.size(); i++)
			if (visible.get(i))
				tem.addPoint(t3d.points.get(i).x, t3d.points.get(i).y);
		return tem;
		}
	}
