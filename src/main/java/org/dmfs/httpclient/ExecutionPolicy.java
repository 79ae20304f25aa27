package org.dmfs.httpclient;

/**
 * How an {@link HttpRequestExecutor} runs a request.
 */
public final class ExecutionPolicy
{
    private final static ExecutionPolicy DEFAULT = new ExecutionPolicy(5);

    private final int mMaxRedirects;


    private ExecutionPolicy(int maxRedirects)
    {
        mMaxRedirects = maxRedirects;
    }


    /**
     * The policy for plain requests: at most 5 redirects are followed.
     */
    public static ExecutionPolicy defaultPolicy()
    {
        return DEFAULT;
    }


    /**
     * The number of redirects to follow at most.
     */
    public int maxRedirects()
    {
        return mMaxRedirects;
    }
}
