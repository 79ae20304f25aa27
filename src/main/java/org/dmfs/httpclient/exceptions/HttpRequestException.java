package org.dmfs.httpclient.exceptions;

import java.io.IOException;


/**
 * Thrown when a request can't be sent or its response can't be read, for instance because the host is unreachable.
 */
public class HttpRequestException extends IOException
{
    private static final long serialVersionUID = 1L;


    public HttpRequestException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
