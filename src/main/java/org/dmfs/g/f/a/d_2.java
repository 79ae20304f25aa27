package org.dmfs.g.f.a;

/**
 * Gives the credentials of requests.
 */
public interface d_2
{
    /**
     * Returns the Authorization header value to send the given request with, or <code>null</code> if there are no credentials for it.
     */
    public String a(b_2 request);
}
