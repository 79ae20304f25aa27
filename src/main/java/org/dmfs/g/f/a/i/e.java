package org.dmfs.g.f.a.i;

import java.nio.charset.StandardCharsets;

import org.dmfs.g.f.a.b_2;
import org.dmfs.g.f.a.d_2;
import org.dmfs.g.f.a.n;
import org.dmfs.g.f.a.h.a_2;

import android.util.Base64;


/**
 * Basic authentication with scoped user credentials.
 */
public final class e implements d_2
{
    private final a_2<? extends n> mCredentials;


    public e(a_2<? extends n> credentials)
    {
        mCredentials = credentials;
    }


    @Override
    public String a(b_2 request)
    {
        n credentials = mCredentials.a(request);
        if (credentials == null)
        {
            return null;
        }
        return "Basic " + Base64.encodeToString((credentials.a() + ":" + credentials.b()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
