package org.dmfs.oauth2.a;

/**
 * An OAuth2 scope: scope tokens separated by spaces.
 */
public final class n
{
    private final String mScope;


    public n(CharSequence scope)
    {
        mScope = scope.toString().trim();
    }


    @Override
    public String toString()
    {
        return mScope;
    }
}
