/*
 * Creates Apache clients by building a default ApacheExecutorBuilder executor and returning its
 * client.
 */
package org.dmfs.g.h.a;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.apachehttp.ApacheExecutorBuilder;
import org.dmfs.apachehttp.HttpClientFactory;


/**
 * Makes plain Apache clients trusting the system's certificates.
 */
public final class a_2 implements HttpClientFactory
{
    @Override
    public AbstractHttpClient httpClient() throws IOException
    {
        try
        {
            return (AbstractHttpClient) new ApacheExecutorBuilder().build().getHttpClient();
        }
        catch (GeneralSecurityException e)
        {
            // GeneralSecurityException is turned into IOException, the only checked exception
            // httpClient declares, keeping the cause.
            throw new IOException("can't set up TLS", e);
        }
    }
}
