/*
 * A ProtocolException for 404 responses, thrown by the default ResponseParsers handler; both
 * constructors just pass on to the superclass.
 */
package org.dmfs.http.exceptions;

/**
 * The server answered 404 Not Found.
 */
public class NotFoundException extends ProtocolException
{
    private static final long serialVersionUID = 1L;


    public NotFoundException(String message)
    {
        super(message);
    }


    public NotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
