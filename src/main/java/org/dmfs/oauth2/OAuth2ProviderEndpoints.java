package org.dmfs.oauth2;

import java.net.URI;


/**
 * The endpoints of an OAuth2 provider.
 */
public interface OAuth2ProviderEndpoints
{
    /**
     * The authorization endpoint.
     */
    public URI a();


    /**
     * The token endpoint.
     */
    public URI b();
}
