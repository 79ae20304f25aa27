/*
 * Binds a parameter name to a ValueType. a(value) writes the value as text and pairs it with the
 * name, b(text) reads text back through the value type, and c() gives the name that
 * FirstParameterValue compares parameters with.
 */
package org.dmfs.o.d.d;

import org.dmfs.o.d.Parameter;
import org.dmfs.o.d.ParameterType;
import org.dmfs.o.d.ValueType;


/**
 * A parameter type of the given name and value type.
 *
 * @param <T>
 *            The type of the value.
 */
public final class BasicParameterType<T> implements ParameterType<T>
{
    private final String mName;
    private final ValueType<T> mValueType;


    public BasicParameterType(String name, ValueType<T> valueType)
    {
        mName = name;
        mValueType = valueType;
    }


    @Override
    public Parameter a(T value)
    {
        // Written once here, so b() of the returned parameter never calls the value type again.
        final CharSequence text = mValueType.b(value);
        return new Parameter()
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
