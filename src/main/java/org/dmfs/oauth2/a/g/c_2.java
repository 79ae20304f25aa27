package org.dmfs.oauth2.a.g;

import org.dmfs.o.d.ParameterType;
import org.dmfs.o.d.ValueType;
import org.dmfs.oauth2.a.n;


/**
 * The OAuth2 parameters.
 */
public final class c_2
{
    /**
     * The <code>scope</code> parameter.
     */
    public final static ParameterType<n> m = new org.dmfs.o.d.d.BasicParameterType<n>("scope", new ValueType<n>()
    {
        @Override
        public n a(CharSequence text)
        {
            return new n(text);
        }


        @Override
        public CharSequence b(n value)
        {
            return value.toString();
        }
    });


    private c_2()
    {
    }
}
