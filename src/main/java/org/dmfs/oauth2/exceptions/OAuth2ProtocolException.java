package org.dmfs.oauth2.exceptions;

/**
 * Thrown when an OAuth2 provider answers in a way the protocol doesn't allow, for instance with a redirect that holds neither a code nor an error, or
 * with the state of another request.
 */
public class OAuth2ProtocolException extends Exception
{
    private static final long serialVersionUID = 1L;


    public OAuth2ProtocolException(String message)
    {
        super(message);
    }


    public OAuth2ProtocolException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
