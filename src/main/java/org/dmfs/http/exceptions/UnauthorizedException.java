package org.dmfs.http.exceptions;

/**
 * Thrown when the server rejects the credentials of a request.
 */
public class UnauthorizedException extends ProtocolException
{
    private static final long serialVersionUID = 1L;


    public UnauthorizedException(String message)
    {
        super(message);
    }
}
