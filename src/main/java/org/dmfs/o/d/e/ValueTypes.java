/*
 * Holds value types as static fields. a passes text through unchanged both ways, so reading or
 * writing returns the very CharSequence it was given.
 */
package org.dmfs.o.d.e;

import org.dmfs.o.d.ValueType;


/**
 * Value types of parameters.
 */
public final class ValueTypes
{
    /**
     * Plain text.
     */
    public final static ValueType<CharSequence> a = new ValueType<CharSequence>()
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


    private ValueTypes()
    {
    }
}
