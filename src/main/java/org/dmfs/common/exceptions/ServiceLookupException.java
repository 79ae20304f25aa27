package org.dmfs.common.exceptions;

/**
 * Thrown when the services of a provider can't be looked up.
 */
public class ServiceLookupException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ServiceLookupException(String message)
	{
		super(message);
	}


	public ServiceLookupException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
