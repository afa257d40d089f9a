package Braratia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The real parts of a pyramid of Gabor filter responses in four orientations (along x, along y
 * and the two diagonals xy and yx), one FloatImage a level, finest first. They are read from the
 * files <prefix>_real_x_<level>.fimg, and likewise _real_y_, _real_xy_ and _real_yx_.
 */
public class GaborPyramid
{
	public FloatImage[] real_x, real_y, real_xy, real_yx;

	public GaborPyramid()
	{
	}

	/** Reads every level from 0 up that is on disk; an orientation without level 0 is an error. */
	public void read(String prefix) throws IOException
	{
		real_x = readLevels(prefix + "_real_x_");
		real_y = readLevels(prefix + "_real_y_");
		real_xy = readLevels(prefix + "_real_xy_");
		real_yx = readLevels(prefix + "_real_yx_");
	}

	static FloatImage[] readLevels(String name) throws IOException
	{
		ArrayList<FloatImage> levels = new ArrayList<FloatImage>();
		while (new File(name + levels.size() + ".fimg").exists())
		{
			FloatImage fimg = new FloatImage();
			if (!fimg.read(name + levels.size() + ".fimg"))
				throw new IOException("Bad FloatImage " + name + levels.size() + ".fimg");
			levels.add(fimg);
		}
		if (levels.isEmpty())
			throw new IOException("No Gabor level " + name + "0.fimg");
		return levels.toArray(new FloatImage[0]);
	}
}
