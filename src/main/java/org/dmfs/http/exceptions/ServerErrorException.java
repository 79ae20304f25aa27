package org.dmfs.http.exceptions;

/**
 * The server answered with a 5xx status.
 */
public class ServerErrorException extends ProtocolException
{
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;


    public ServerErrorException(int statusCode, String message)
    {
        super(message);
        mStatusCode = statusCode;
    }


    /**
     * Returns the status code of the response.
     */
    public int getStatusCode()
    {
        return mStatusCode;
    }
}
