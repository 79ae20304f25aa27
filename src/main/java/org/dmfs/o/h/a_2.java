package org.dmfs.o.h;

import java.net.URI;

import org.dmfs.o.c_2;
import org.dmfs.o.g_2;


/**
 * A URI parsed from its encoded text.
 */
public final class a_2
{
    private final URI mUri;


    public a_2(org.dmfs.o.b.e uri)
    {
        mUri = URI.create(uri.toString());
    }


    /**
     * The fragment of this URI (an OAuth2 service URI holds its parameters, like the scope, there).
     */
    public c_2<g_2> e()
    {
        return new c_2<g_2>(mUri.getRawFragment() == null ? null : new g_2(mUri.getRawFragment()));
    }


    @Override
    public String toString()
    {
        return mUri.toASCIIString();
    }
}
