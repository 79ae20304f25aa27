package org.dmfs.g.f.d.a;

/**
 * Follow at most the given number of redirects.
 */
public final class a_2
{
    private final int mMaxRedirects;


    public a_2(int maxRedirects)
    {
        mMaxRedirects = maxRedirects;
    }


    /**
     * Whether a request that has been redirected the given number of times may be redirected once more.
     */
    public boolean a(int redirects)
    {
        return redirects < mMaxRedirects;
    }
}
