package org.dmfs.oauth2.a;

import java.net.URI;

import org.dmfs.oauth2.c_2;


/**
 * An OAuth2 client: the provider, the client credentials and the redirect URI.
 */
public interface j
{
    public b_2 a();


    public c_2 b();


    public URI c();
}
