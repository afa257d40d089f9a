package Braratia;

/**
 * Thrown by Powell.powell when the minimisation has not converged within its iteration limit.
 * The parameters then hold the best point found so far.
 */
public class PowellException extends Exception
{
	public PowellException(String message)
	{
		super(message);
	}
}
