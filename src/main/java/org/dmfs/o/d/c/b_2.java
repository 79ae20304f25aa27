package org.dmfs.o.d.c;

import java.util.Arrays;
import java.util.Iterator;


/**
 * The given parameters.
 */
public final class b_2 implements Iterable<org.dmfs.o.d.b_2>
{
    private final org.dmfs.o.d.b_2[] mParameters;


    public b_2(org.dmfs.o.d.b_2... parameters)
    {
        mParameters = parameters;
    }


    @Override
    public Iterator<org.dmfs.o.d.b_2> iterator()
    {
        return Arrays.asList(mParameters).iterator();
    }
}
