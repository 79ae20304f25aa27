package org.dmfs.o.d.a;

import org.dmfs.o.d.Parameter;
import org.dmfs.o.d.ParameterType;


/**
 * The value of the first parameter of a type among parameters.
 *
 * @param <T>
 *            The type of the value.
 */
public final class FirstParameterValue<T>
{
    private final ParameterType<T> mType;
    private final Iterable<Parameter> mParameters;


    public FirstParameterValue(ParameterType<T> type, Iterable<Parameter> parameters)
    {
        mType = type;
        mParameters = parameters;
    }


    /**
     * The value, <code>null</code> if there is no such parameter.
     */
    public T c()
    {
        for (Parameter parameter : mParameters)
        {
            if (mType.c().equals(parameter.a()))
            {
                return mType.b(parameter.b());
            }
        }
        return null;
    }
}
