package org.dmfs.o;

/**
 * The encoded query of a URI.
 */
public final class EncodedQuery
{
    private final String mQuery;


    public EncodedQuery(String query)
    {
        mQuery = query;
    }


    @Override
    public String toString()
    {
        return mQuery;
    }
}
