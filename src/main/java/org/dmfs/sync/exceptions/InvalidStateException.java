package org.dmfs.sync.exceptions;

/**
 * Thrown by the {@link org.dmfs.sync.Synchronator} when the endpoints report a state it can't settle.
 */
public class InvalidStateException extends Exception
{

	public InvalidStateException(String message)
	{
		super(message);
	}
}
