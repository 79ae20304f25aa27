package org.dmfs.oauth2.a.a;

import org.dmfs.http.exceptions.ProtocolException;


/**
 * Thrown when an OAuth2 provider answers with an error, at the redirect or the token endpoint.
 */
public class a_2 extends ProtocolException
{
    private static final long serialVersionUID = 1L;

    private final String mError;
    private final String mDescription;
    private final String mErrorUri;


    public a_2(String error, String description, String errorUri)
    {
        super(description == null ? error : error + ": " + description);
        mError = error;
        mDescription = description;
        mErrorUri = errorUri;
    }


    /**
     * The error code, like <code>access_denied</code>.
     */
    public String a()
    {
        return mError;
    }


    /**
     * The error description, <code>null</code> if the provider gave none.
     */
    public String b()
    {
        return mDescription;
    }


    /**
     * The URI of a page about the error, <code>null</code> if the provider gave none.
     */
    public String c()
    {
        return mErrorUri;
    }
}
