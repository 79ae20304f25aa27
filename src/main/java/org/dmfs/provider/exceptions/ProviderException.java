package org.dmfs.provider.exceptions;

/**
 * Thrown when the details of a provider can't be had.
 */
public class ProviderException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ProviderException(String message)
	{
		super(message);
	}


	public ProviderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
