package org.dmfs.o.d.a;

import org.dmfs.o.d.b_2;
import org.dmfs.o.d.d_2;


/**
 * The value of the first parameter of a type among parameters.
 *
 * @param <T>
 *            The type of the value.
 */
public final class a_2<T>
{
    private final d_2<T> mType;
    private final Iterable<b_2> mParameters;


    public a_2(d_2<T> type, Iterable<b_2> parameters)
    {
        mType = type;
        mParameters = parameters;
    }


    /**
     * The value, <code>null</code> if there is no such parameter.
     */
    public T c()
    {
        for (b_2 parameter : mParameters)
        {
            if (mType.c().equals(parameter.a()))
            {
                return mType.b(parameter.b());
            }
        }
        return null;
    }
}
