package org.dmfs.g.f.a;

/**
 * Decides which requests credentials may be sent with.
 */
public interface UrlFilter
{
    /**
     * Returns whether the credentials may be sent with the given request.
     */
    public boolean a(RequestToAuthenticate request);
}
