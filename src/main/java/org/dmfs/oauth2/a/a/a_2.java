package org.dmfs.oauth2.a.a;

import org.dmfs.http.exceptions.ProtocolException;


/**
 * Thrown when an OAuth2 provider refuses to authorize a request.
 */
public class a_2 extends ProtocolException
{
    private static final long serialVersionUID = 1L;


    public a_2(String message)
    {
        super(message);
    }
}
