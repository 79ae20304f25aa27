package org.dmfs.o.b;

/**
 * The text of a URI that is already encoded.
 */
public final class EncodedUri
{
    private final String mUri;


    public EncodedUri(String uri)
    {
        mUri = uri;
    }


    @Override
    public String toString()
    {
        return mUri;
    }
}
