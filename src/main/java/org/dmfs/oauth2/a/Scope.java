package org.dmfs.oauth2.a;

/**
 * An OAuth2 scope: scope tokens separated by spaces.
 */
public final class Scope
{
    private final String mScope;


    public Scope(CharSequence scope)
    {
        mScope = scope.toString().trim();
    }


    @Override
    public String toString()
    {
        return mScope;
    }
}
