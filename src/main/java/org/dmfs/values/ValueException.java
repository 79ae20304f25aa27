package org.dmfs.values;

/**
 * Thrown when a value can not be decoded or is not valid.
 */
public class ValueException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ValueException(String message)
	{
		super(message);
	}


	public ValueException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
