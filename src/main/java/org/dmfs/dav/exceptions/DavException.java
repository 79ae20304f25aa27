/*
 * Checked exception that carries only a message and has no cause.
 */
package org.dmfs.dav.exceptions;

public class DavException extends Exception
{

	public DavException(String message)
	{
		super(message);
	}

}
