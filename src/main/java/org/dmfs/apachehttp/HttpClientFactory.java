package org.dmfs.apachehttp;

import java.io.IOException;

import org.apache.http.impl.client.AbstractHttpClient;


/**
 * Makes the Apache client that an executor sends its requests with. Decorators adjust the client their delegate makes (timeouts, trust store).
 */
public interface HttpClientFactory
{
    public AbstractHttpClient httpClient() throws IOException;
}
