package Braratia;

/**
 * Thrown when a BigMat cannot be given the size asked for.
 */
public class BigMatException extends Exception
{
	public BigMatException(String message)
	{
		super(message);
	}
}
