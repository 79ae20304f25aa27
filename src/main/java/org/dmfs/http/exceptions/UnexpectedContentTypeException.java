package org.dmfs.http.exceptions;

/**
 * Thrown when a response has a content type the request doesn't accept.
 */
public class UnexpectedContentTypeException extends ResponseException
{
    private static final long serialVersionUID = 1L;


    public UnexpectedContentTypeException(String message)
    {
        super(message);
    }
}
