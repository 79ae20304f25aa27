package org.dmfs.g.n;

/**
 * A product token like <code>org.example.app/42</code>, as sent in a User-Agent header.
 */
public final class t
{
    private final String mProduct;
    private final String mVersion;


    public t(String product, String version)
    {
        mProduct = product;
        mVersion = version;
    }


    @Override
    public String toString()
    {
        return mProduct + "/" + mVersion;
    }
}
