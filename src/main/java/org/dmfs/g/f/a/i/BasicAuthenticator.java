/*
 * Builds an HTTP Basic Authorization value from the user credentials that a ScopedCredentials
 * hands out. It returns null when the scope's filter rejects the request, so no header is sent.
 */
package org.dmfs.g.f.a.i;

import java.nio.charset.StandardCharsets;

import org.dmfs.g.f.a.RequestToAuthenticate;
import org.dmfs.g.f.a.Authenticator;
import org.dmfs.g.f.a.UserCredentials;
import org.dmfs.g.f.a.h.ScopedCredentials;

import android.util.Base64;


/**
 * Basic authentication with scoped user credentials.
 */
public final class BasicAuthenticator implements Authenticator
{
    private final ScopedCredentials<? extends UserCredentials> mCredentials;


    public BasicAuthenticator(ScopedCredentials<? extends UserCredentials> credentials)
    {
        mCredentials = credentials;
    }


    @Override
    public String a(RequestToAuthenticate request)
    {
        UserCredentials credentials = mCredentials.a(request);
        if (credentials == null)
        {
            return null;
        }
        // Joins user name and password with a colon, encodes the result as UTF-8, then as Base64
        // with no line breaks. For example, "a" and "b" give "Basic YTpi".
        return "Basic " + Base64.encodeToString((credentials.a() + ":" + credentials.b()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
