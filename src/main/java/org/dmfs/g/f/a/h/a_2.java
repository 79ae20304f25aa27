package org.dmfs.g.f.a.h;

import org.dmfs.g.f.a.b_2;
import org.dmfs.g.f.a.l;


/**
 * Credentials that are only handed out for the requests a filter accepts.
 *
 * @param <T>
 *            The type of the credentials.
 */
public final class a_2<T>
{
    private final l mFilter;
    private final T mCredentials;


    public a_2(l filter, T credentials)
    {
        mFilter = filter;
        mCredentials = credentials;
    }


    /**
     * Returns the credentials for the given request, <code>null</code> if the filter rejects it.
     */
    public T a(b_2 request)
    {
        return mFilter.a(request) ? mCredentials : null;
    }
}
