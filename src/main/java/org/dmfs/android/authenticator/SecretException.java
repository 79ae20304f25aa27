package org.dmfs.android.authenticator;

/**
 * Thrown when a secret can't be loaded or turned into a token.
 */
public class SecretException extends Exception
{
	private static final long serialVersionUID = 1L;


	public SecretException(String message)
	{
		super(message);
	}


	public SecretException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
