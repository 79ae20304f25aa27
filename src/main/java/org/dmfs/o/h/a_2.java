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
     * The query of this URI.
     */
    public c_2<g_2> e()
    {
        return new c_2<g_2>(mUri.getRawQuery() == null ? null : new g_2(mUri.getRawQuery()));
    }


    @Override
    public String toString()
    {
        return mUri.toASCIIString();
    }
}
