package org.dmfs.dav.exceptions;

import java.io.IOException;

/**
 * An IOException that carries an HTTP status code and status text.
 */
public class HttpStatusException extends IOException
{
    public final int statusCode;
    public final String statusText;

    /**
     * Callers catching plain IOException still receive this; statusCode and statusText tell HTTP
     * failures apart.
     */
    public HttpStatusException(int statusCode, String statusText, String message)
    {
        super(message);
        this.statusText = statusText;
        this.statusCode = statusCode;
    }
}
