package org.dmfs.android.authenticator;

/**
 * Thrown when a service needed for authentication can't be bound.
 */
public class ServiceBindException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ServiceBindException(String message)
	{
		super(message);
	}


	public ServiceBindException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
