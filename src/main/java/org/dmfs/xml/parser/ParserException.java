package org.dmfs.xml.parser;

/**
 * Thrown when a document doesn't have the content its {@link org.dmfs.xml.Encoding}s expect.
 */
public class ParserException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ParserException(String message)
	{
		super(message);
	}


	public ParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
