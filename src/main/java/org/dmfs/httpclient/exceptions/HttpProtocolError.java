package org.dmfs.httpclient.exceptions;

import org.dmfs.http.exceptions.ProtocolException;


/**
 * Thrown when the server answers with a status the request has no handler for.
 */
public class HttpProtocolError extends ProtocolException
{
    private static final long serialVersionUID = 1L;

    private final int mStatus;


    public HttpProtocolError(int status, String message)
    {
        super(message);
        mStatus = status;
    }


    /**
     * The status of the response.
     */
    public int status()
    {
        return mStatus;
    }
}
