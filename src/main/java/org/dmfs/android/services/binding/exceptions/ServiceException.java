package org.dmfs.android.services.binding.exceptions;

/**
 * Thrown when a service can't be bound.
 */
public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ServiceException(String message)
	{
		super(message);
	}
}
