/*
 * Defines the scope parameter, whose value type parses text into a Scope and writes it back as its
 * string.
 */
package org.dmfs.oauth2.a.g;

import org.dmfs.o.d.ParameterType;
import org.dmfs.o.d.ValueType;
import org.dmfs.oauth2.a.Scope;


/**
 * The OAuth2 parameters.
 */
public final class OAuth2Parameters
{
    /**
     * The <code>scope</code> parameter.
     */
    public final static ParameterType<Scope> m = new org.dmfs.o.d.d.BasicParameterType<Scope>("scope", new ValueType<Scope>()
    {
        @Override
        public Scope a(CharSequence text)
        {
            // Parsing trims outer whitespace through Scope's constructor, so " read write "
            // becomes "read write".
            return new Scope(text);
        }


        @Override
        public CharSequence b(Scope value)
        {
            return value.toString();
        }
    });


    private OAuth2Parameters()
    {
    }
}
