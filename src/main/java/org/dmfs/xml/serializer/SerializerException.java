package org.dmfs.xml.serializer;

/**
 * Thrown when a value can't be written.
 */
public class SerializerException extends Exception
{
	private static final long serialVersionUID = 1L;


	public SerializerException(String message)
	{
		super(message);
	}


	public SerializerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
