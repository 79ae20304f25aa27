package org.dmfs.sync;

/**
 * Checked exception; several sync steps catch it to skip just one entity.
 */
public class SyncException extends Exception
{

	public SyncException(String string)
	{
		super(string);
	}
}
