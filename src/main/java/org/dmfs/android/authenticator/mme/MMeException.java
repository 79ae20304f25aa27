package org.dmfs.android.authenticator.mme;

/**
 * An MMe login that failed for another reason than wrong credentials, e.g. the server could not be reached or answered something
 * unexpected.
 */
public class MMeException extends Exception
{
	private static final long serialVersionUID = 1L;


	public MMeException(String message, Throwable cause)
	{
		super(message, cause);
	}


	public MMeException(String message)
	{
		super(message);
	}
}
