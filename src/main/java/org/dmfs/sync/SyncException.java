package org.dmfs.sync;

/**
 * Checked exception; several sync steps catch it to skip just one entity. It optionally wraps a cause.
 */
public class SyncException extends Exception
{

	public SyncException(String string)
	{
		super(string);
	}


	public SyncException(String string, Throwable cause)
	{
		super(string, cause);
	}
}
