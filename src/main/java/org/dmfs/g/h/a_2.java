/*
 * Sends requests through an ApacheExecutor that is built lazily on the first call to a, from a
 * client of the factory, with redirect following off; later calls reuse it with the default
 * execution policy.
 */
package org.dmfs.g.h;

import java.io.IOException;
import java.net.URI;

import org.dmfs.apachehttp.ApacheExecutor;
import org.dmfs.apachehttp.HttpClientFactory;
import org.dmfs.g.a.c_2;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.httpclient.ExecutionPolicy;


/**
 * Sends each request once, with a client of the given factory. Redirects are not followed here, see {@link org.dmfs.g.f.d.b_2}.
 */
public final class a_2 implements c_2
{
    private final HttpClientFactory mFactory;
    private ApacheExecutor mExecutor;


    public a_2(HttpClientFactory factory)
    {
        mFactory = factory;
    }


    @Override
    public <T> T a(URI uri, HttpRequest<T> request) throws IOException, ProtocolException
    {
        // The lock makes concurrent first calls build a single executor; if httpClient throws,
        // mExecutor stays null and the next call tries again.
        synchronized (this)
        {
            if (mExecutor == null)
            {
                mExecutor = new ApacheExecutor(mFactory.httpClient(), false);
                mExecutor.setFollowRedirects(false);
            }
        }
        // Runs outside the lock, so requests aren't serialized by it.
        return mExecutor.execute(uri, request, ExecutionPolicy.defaultPolicy());
    }
}
