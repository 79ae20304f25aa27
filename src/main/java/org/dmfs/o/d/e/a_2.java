package org.dmfs.o.d.e;

import org.dmfs.o.d.f_2;


/**
 * Value types of parameters.
 */
public final class a_2
{
    /**
     * Plain text.
     */
    public final static f_2<CharSequence> a = new f_2<CharSequence>()
    {
        @Override
        public CharSequence a(CharSequence text)
        {
            return text;
        }


        @Override
        public CharSequence b(CharSequence value)
        {
            return value;
        }
    };


    private a_2()
    {
    }
}
