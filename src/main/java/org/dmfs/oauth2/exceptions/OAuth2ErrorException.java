package org.dmfs.oauth2.exceptions;

/**
 * Thrown when an OAuth2 provider answers with an error, like <code>access_denied</code> when the user refused the consent.
 */
public class OAuth2ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String mError;
    private final String mDescription;
    private final String mErrorUri;
    private final String mState;


    public OAuth2ErrorException(String error, String description, String errorUri, String state)
    {
        super(description == null ? error : error + ": " + description);
        mError = error;
        mDescription = description;
        mErrorUri = errorUri;
        mState = state;
    }


    /**
     * The error code, like <code>access_denied</code>.
     */
    public String getError()
    {
        return mError;
    }


    /**
     * The error description, <code>null</code> if the provider gave none.
     */
    public String getDescription()
    {
        return mDescription;
    }


    /**
     * The URI of a page about the error, <code>null</code> if the provider gave none.
     */
    public String getErrorUri()
    {
        return mErrorUri;
    }


    /**
     * The state of the request the error answers, <code>null</code> for errors of the token endpoint.
     */
    public String getState()
    {
        return mState;
    }
}
