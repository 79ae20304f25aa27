package org.dmfs.common.exceptions;

/**
 * Thrown when a peer answers in a form the protocol doesn't allow.
 */
public class ProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ProtocolException(String message)
	{
		super(message);
	}


	public ProtocolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
