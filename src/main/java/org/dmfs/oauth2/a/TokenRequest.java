package org.dmfs.oauth2.a;

import java.io.IOException;

import org.dmfs.http.exceptions.ProtocolException;


/**
 * A request to an OAuth2 token endpoint.
 */
public interface TokenRequest
{
    /**
     * Sends the request with the given executor and returns the issued tokens.
     *
     * @throws org.dmfs.oauth2.a.a.a_2
     *             if the token endpoint answers with an error.
     */
    public IssuedTokens a(org.dmfs.g.a.c_2 executor) throws IOException, ProtocolException, org.dmfs.g.e.c_2;
}
