package org.dmfs.g.f.a.h;

import org.dmfs.g.f.a.RequestToAuthenticate;
import org.dmfs.g.f.a.UrlFilter;


/**
 * Credentials that are only handed out for the requests a filter accepts.
 *
 * @param <T>
 *            The type of the credentials.
 */
public final class ScopedCredentials<T>
{
    private final UrlFilter mFilter;
    private final T mCredentials;


    public ScopedCredentials(UrlFilter filter, T credentials)
    {
        mFilter = filter;
        mCredentials = credentials;
    }


    /**
     * Returns the credentials for the given request, <code>null</code> if the filter rejects it.
     */
    public T a(RequestToAuthenticate request)
    {
        return mFilter.a(request) ? mCredentials : null;
    }
}
