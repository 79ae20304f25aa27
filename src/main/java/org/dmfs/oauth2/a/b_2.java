package org.dmfs.oauth2.a;

import java.net.URI;

import org.dmfs.oauth2.d_2;


/**
 * An OAuth2 provider: its endpoints and the lifetime of the access tokens it gives none for.
 */
public final class b_2 implements d_2
{
    private final URI mAuthorizationEndpoint;
    private final URI mTokenEndpoint;
    private final org.dmfs.p.b_2 mDefaultLifetime;


    public b_2(URI authorizationEndpoint, URI tokenEndpoint, org.dmfs.p.b_2 defaultLifetime)
    {
        mAuthorizationEndpoint = authorizationEndpoint;
        mTokenEndpoint = tokenEndpoint;
        mDefaultLifetime = defaultLifetime;
    }


    @Override
    public URI a()
    {
        return mAuthorizationEndpoint;
    }


    @Override
    public URI b()
    {
        return mTokenEndpoint;
    }


    /**
     * The lifetime of access tokens the provider gives none for.
     */
    public org.dmfs.p.b_2 c()
    {
        return mDefaultLifetime;
    }
}
