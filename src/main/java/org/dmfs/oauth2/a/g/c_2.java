package org.dmfs.oauth2.a.g;

import org.dmfs.o.d.d_2;
import org.dmfs.o.d.f_2;
import org.dmfs.oauth2.a.n;


/**
 * The OAuth2 parameters.
 */
public final class c_2
{
    /**
     * The <code>scope</code> parameter.
     */
    public final static d_2<n> m = new org.dmfs.o.d.d.a_2<n>("scope", new f_2<n>()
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
