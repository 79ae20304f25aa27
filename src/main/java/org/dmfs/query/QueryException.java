package org.dmfs.query;

/**
 * Thrown when a {@link Query} can't read on.
 */
public class QueryException extends Exception
{
	private static final long serialVersionUID = 1L;


	public QueryException(String message)
	{
		super(message);
	}
}
