package org.dmfs.oauth2.a;

import org.dmfs.oauth2.c_2;


/**
 * Client credentials given as id and secret.
 */
public final class e_2 implements c_2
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
