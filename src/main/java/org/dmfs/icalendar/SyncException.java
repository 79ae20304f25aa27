/*
 * Checked exception carrying a message and optionally a cause; adds no behavior.
 */
package org.dmfs.icalendar;

public class SyncException extends Exception
{

	public SyncException(String detailMessage)
	{
		super(detailMessage);
	}

	public SyncException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
