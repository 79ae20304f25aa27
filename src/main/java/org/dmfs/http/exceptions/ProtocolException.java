package org.dmfs.http.exceptions;

/**
 * Thrown when a response doesn't conform to what the request expects.
 */
public class ProtocolException extends Exception
{
    private static final long serialVersionUID = 1L;


    public ProtocolException(String message)
    {
        super(message);
    }


    public ProtocolException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
