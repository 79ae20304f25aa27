/*
 * HTTPS hostname verifier that applies AbstractVerifier's non-strict matching and reports
 * mismatches as HostnameMismatchException.
 */
package org.dmfs.dav;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Non-strict hostname verifier that reports a mismatch as a HostnameMismatchException.
 *
 */
public class DavCompatHostnameVerifier extends AbstractVerifier
{
    @Override
    public final String toString()
    {
        return "DAV_COMPAT";
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws HostnameMismatchException
    {
        try
        {
            verify(host, cns, subjectAlts, false);
        }
        catch (SSLException e)
        {
            // executeWithRetry rethrows this type at once, without retrying.
            throw new HostnameMismatchException("hostname missmatch", host, e);
        }
    }
}
