package org.dmfs.http.exceptions;

/**
 * The server refused the request or its response could not be used.
 */
public class RequestException extends ProtocolException
{
    private static final long serialVersionUID = 1L;


    public RequestException(String message)
    {
        super(message);
    }


    public RequestException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
