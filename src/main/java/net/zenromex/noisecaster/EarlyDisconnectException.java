package net.zenromex.noisecaster;

/**
 * Thrown when the client leaves before its request has been read.
 */
public class EarlyDisconnectException extends Exception
{
	public EarlyDisconnectException(Throwable cause)
	{
		super(cause);
	}
}
