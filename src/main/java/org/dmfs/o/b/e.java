package org.dmfs.o.b;

/**
 * The text of a URI that is already encoded.
 */
public final class e
{
    private final String mUri;


    public e(String uri)
    {
        mUri = uri;
    }


    @Override
    public String toString()
    {
        return mUri;
    }
}
