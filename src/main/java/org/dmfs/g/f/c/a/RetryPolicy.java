package org.dmfs.g.f.c.a;

import java.io.IOException;

import org.dmfs.httpclient.exceptions.HttpRequestException;


/**
 * Retries requests that failed to reach the server or to get its answer, as often as the given limit allows.
 */
public final class RetryPolicy
{
    private final AttemptLimit mLimit;


    public RetryPolicy(AttemptLimit limit)
    {
        mLimit = limit;
    }


    /**
     * Whether a request that failed with the given exception after the given number of attempts is sent again.
     */
    public boolean a(IOException failure, int attempts)
    {
        return failure instanceof HttpRequestException && mLimit.a(attempts);
    }
}
