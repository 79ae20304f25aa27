package org.dmfs.o;

/**
 * The encoded query of a URI.
 */
public final class g_2
{
    private final String mQuery;


    public g_2(String query)
    {
        mQuery = query;
    }


    @Override
    public String toString()
    {
        return mQuery;
    }
}
