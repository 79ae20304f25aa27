/*
 * Holds a client id and secret exactly as given; a() returns the id and b() the secret.
 */
package org.dmfs.oauth2.a;

import org.dmfs.oauth2.OAuth2ClientCredentials;


/**
 * Client credentials given as id and secret.
 */
public final class e_2 implements OAuth2ClientCredentials
{
    private final String mClientId;
    private final String mClientSecret;


    public e_2(String clientId, String clientSecret)
    {
        mClientId = clientId;
        mClientSecret = clientSecret;
    }


    @Override
    public String a()
    {
        return mClientId;
    }


    @Override
    public String b()
    {
        return mClientSecret;
    }
}
