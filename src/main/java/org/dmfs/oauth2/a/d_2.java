package org.dmfs.oauth2.a;

import java.net.URI;

import org.dmfs.oauth2.c_2;


/**
 * An OAuth2 client of the given provider, credentials and redirect URI.
 */
public final class d_2 implements j
{
    private final b_2 mProvider;
    private final c_2 mCredentials;
    private final URI mRedirectUri;


    public d_2(b_2 provider, c_2 credentials, org.dmfs.o.h.ParsedUri redirectUri)
    {
        mProvider = provider;
        mCredentials = credentials;
        mRedirectUri = URI.create(redirectUri.toString());
    }


    @Override
    public b_2 a()
    {
        return mProvider;
    }


    @Override
    public c_2 b()
    {
        return mCredentials;
    }


    @Override
    public URI c()
    {
        return mRedirectUri;
    }
}
