package Braratia;

/**
 * Something that can be flattened to one vector of numbers, as Batch builds its data matrix.
 */
public interface Vectorisable
{
	public double[] vectorise();
}
