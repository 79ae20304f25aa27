/*
 * Decorates another HttpClientFactory: each client it yields has the configured connect and socket
 * read timeouts, in milliseconds, written into its parameters before being returned.
 */
package org.dmfs.g.h.a.a;

import java.io.IOException;

import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.dmfs.apachehttp.HttpClientFactory;


/**
 * Sets the connect and read timeouts (in milliseconds) of the clients another factory makes.
 */
public final class a_2 implements HttpClientFactory
{
    private final HttpClientFactory mDelegate;
    private final int mConnectTimeout;
    private final int mReadTimeout;


    public a_2(HttpClientFactory delegate, int connectTimeout, int readTimeout)
    {
        mDelegate = delegate;
        mConnectTimeout = connectTimeout;
        mReadTimeout = readTimeout;
    }


    @Override
    public AbstractHttpClient httpClient() throws IOException
    {
        AbstractHttpClient client = mDelegate.httpClient();
        // The params belong to the client itself, so every request it sends uses these values; in
        // Apache HttpClient zero means no timeout.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), mConnectTimeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), mReadTimeout);
        return client;
    }
}
