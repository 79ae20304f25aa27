/*
 * Iterates the given parameters in the order they were passed. The array is kept as it was given,
 * not copied.
 */
package org.dmfs.o.d.c;

import java.util.Arrays;
import java.util.Iterator;


/**
 * The given parameters.
 */
public final class Parameters implements Iterable<org.dmfs.o.d.Parameter>
{
    private final org.dmfs.o.d.Parameter[] mParameters;


    public Parameters(org.dmfs.o.d.Parameter... parameters)
    {
        mParameters = parameters;
    }


    @Override
    public Iterator<org.dmfs.o.d.Parameter> iterator()
    {
        return Arrays.asList(mParameters).iterator();
    }
}
