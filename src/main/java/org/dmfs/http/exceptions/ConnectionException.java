package org.dmfs.http.exceptions;

/**
 * The request could not be sent or its response not be read.
 */
public class ConnectionException extends ProtocolException
{
    private static final long serialVersionUID = 1L;


    public ConnectionException(String message)
    {
        super(message);
    }


    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
