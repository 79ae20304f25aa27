package org.dmfs.o.d.d;

import org.dmfs.o.d.b_2;
import org.dmfs.o.d.d_2;
import org.dmfs.o.d.f_2;


/**
 * A parameter type of the given name and value type.
 *
 * @param <T>
 *            The type of the value.
 */
public final class a_2<T> implements d_2<T>
{
    private final String mName;
    private final f_2<T> mValueType;


    public a_2(String name, f_2<T> valueType)
    {
        mName = name;
        mValueType = valueType;
    }


    @Override
    public b_2 a(T value)
    {
        final CharSequence text = mValueType.b(value);
        return new b_2()
        {
            @Override
            public String a()
            {
                return mName;
            }


            @Override
            public CharSequence b()
            {
                return text;
            }
        };
    }


    @Override
    public T b(CharSequence text)
    {
        return mValueType.a(text);
    }


    @Override
    public String c()
    {
        return mName;
    }
}
