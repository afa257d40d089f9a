/*
 * Holds one row of a batch run: the input images, template and numbers, the row's name and
 * position, plus output slots that start null.
 */
package Braratia.DataBase;

import Braratia.FloatImage;
import Braratia.Template;

public class BatchProcessData
{
	public FloatImage[] imageIn = null;
	public FloatImage[] imageOut = null;
	public Template templateIn = null;
	public Template templateOut = null;
	public double[] numericIn = null;
	public double[] numericOut = null;
	public String name;
	public int totalCount;
	public int currentCount;
}
