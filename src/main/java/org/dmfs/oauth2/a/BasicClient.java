/*
 * Bundles a provider, client credentials and redirect URI into a Client whose three getters return
 * them unchanged; the redirect URI is converted once, at construction.
 */
package org.dmfs.oauth2.a;

import java.net.URI;

import org.dmfs.oauth2.OAuth2ClientCredentials;


/**
 * An OAuth2 client of the given provider, credentials and redirect URI.
 */
public final class BasicClient implements Client
{
    private final OAuth2Provider mProvider;
    private final OAuth2ClientCredentials mCredentials;
    private final URI mRedirectUri;


    public BasicClient(OAuth2Provider provider, OAuth2ClientCredentials credentials, org.dmfs.o.h.ParsedUri redirectUri)
    {
        mProvider = provider;
        mCredentials = credentials;
        // Converts the parsed redirect URI through its string form, so c() hands out a
        // java.net.URI that AuthorizationCodeGrant puts into the authorization URL.
        mRedirectUri = URI.create(redirectUri.toString());
    }


    @Override
    public OAuth2Provider a()
    {
        return mProvider;
    }


    @Override
    public OAuth2ClientCredentials b()
    {
        return mCredentials;
    }


    @Override
    public URI c()
    {
        return mRedirectUri;
    }
}
