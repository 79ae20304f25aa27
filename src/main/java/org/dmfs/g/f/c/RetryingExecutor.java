/*
 * Sends each request through the delegate. When an IOException is thrown, it asks the RetryPolicy
 * whether to send again, giving the number of attempts so far. The first result, or a failure the
 * policy rejects, ends the loop.
 */
package org.dmfs.g.f.c;

import java.io.IOException;
import java.net.URI;

import org.dmfs.g.a.c_2;
import org.dmfs.g.f.c.a.RetryPolicy;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.exceptions.ProtocolException;


/**
 * Sends requests again after failures the retry policy accepts.
 */
public final class RetryingExecutor implements c_2
{
    private final c_2 mDelegate;
    private final RetryPolicy mPolicy;


    public RetryingExecutor(c_2 delegate, RetryPolicy policy)
    {
        mDelegate = delegate;
        mPolicy = policy;
    }


    @Override
    public <T> T a(URI uri, HttpRequest<T> request) throws IOException, ProtocolException
    {
        // attempts includes the attempt that just failed. With AttemptLimit(3), retries are
        // allowed after attempts 1 and 2, so the request is sent at most three times.
        for (int attempts = 1;; ++attempts)
        {
            try
            {
                return mDelegate.a(uri, request);
            }
            catch (IOException e)
            {
                if (!mPolicy.a(e, attempts))
                {
                    throw e;
                }
            }
        }
    }
}
