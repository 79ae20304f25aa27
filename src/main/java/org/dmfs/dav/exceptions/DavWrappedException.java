package org.dmfs.dav.exceptions;

/**
 * A Dav Exception wrapping the original exception
 */
public class DavWrappedException extends Exception
{

    /**
     * The no-argument form leaves both message and cause null.
     */
    public DavWrappedException()
    {
    }

    public DavWrappedException(String msg, Throwable throwable)
    {
        super(msg, throwable);
    }
}
