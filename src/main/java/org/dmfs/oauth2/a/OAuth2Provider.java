package org.dmfs.oauth2.a;

import java.net.URI;

import org.dmfs.oauth2.OAuth2ProviderEndpoints;


/**
 * An OAuth2 provider: its endpoints and the lifetime of the access tokens it gives none for.
 */
public final class OAuth2Provider implements OAuth2ProviderEndpoints
{
    private final URI mAuthorizationEndpoint;
    private final URI mTokenEndpoint;
    private final org.dmfs.p.b_2 mDefaultLifetime;


    public OAuth2Provider(URI authorizationEndpoint, URI tokenEndpoint, org.dmfs.p.b_2 defaultLifetime)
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
