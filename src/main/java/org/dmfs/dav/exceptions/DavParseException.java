/*
 * Checked exception that carries only a message; it extends Exception directly, not DavException.
 */
package org.dmfs.dav.exceptions;

public class DavParseException extends Exception
{

	public DavParseException(String message)
	{
		super(message);
	}

}
