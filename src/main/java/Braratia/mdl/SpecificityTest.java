package Braratia.mdl;

import java.io.IOException;

/**
 * A specificity test of a model: random examples are drawn from the model with a number of
 * components, and each is compared with its closest training example.
 */
public interface SpecificityTest<T>
{
	/** A random example of the model using its first comps components. */
	T makeRandom(int comps);

	/** The distance between two examples. */
	double calculateError(T a, T b);

	/** The distance from an example to the closest training example. */
	double findMinError(T example) throws IOException;

	/** The mean and spread of findMinError over trials random examples. */
	double[] calculateSpecificity(int comps, int trials) throws IOException;
}
