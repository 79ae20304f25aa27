package org.dmfs.http.exceptions;

/**
 * Thrown when the body of a response can't be read.
 */
public class ResponseException extends ProtocolException
{
    private static final long serialVersionUID = 1L;


    public ResponseException(String message)
    {
        super(message);
    }


    public ResponseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
