package org.dmfs.g.f.a;

/**
 * Gives the credentials of requests.
 */
public interface Authenticator
{
    /**
     * Returns the Authorization header value to send the given request with, or <code>null</code> if there are no credentials for it.
     */
    public String a(RequestToAuthenticate request);
}
