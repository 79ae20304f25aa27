package org.dmfs.parsing.exceptions;

/**
 * Thrown when a document is well-formed XML but doesn't describe what its reader expects.
 */
public class ParsingException extends Exception
{
	private static final long serialVersionUID = 1L;


	/**
	 * Creates a {@link ParsingException} with the given message.
	 * 
	 * @param message
	 *            What is wrong with the document.
	 */
	public ParsingException(String message)
	{
		super(message);
	}
}
