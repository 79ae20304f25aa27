package org.dmfs.oauth2.a;

import java.net.URI;

import org.dmfs.oauth2.OAuth2ClientCredentials;


/**
 * An OAuth2 client: the provider, the client credentials and the redirect URI.
 */
public interface Client
{
    public OAuth2Provider a();


    public OAuth2ClientCredentials b();


    public URI c();
}
