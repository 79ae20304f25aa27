package org.dmfs.android.addressbook;

import java.io.IOException;
import java.util.Iterator;

import org.dmfs.android.e.i_2;
import org.dmfs.android.e.j_2;

/**
 * An {@link i_2} that filters the elements from its delegate {@link i_2}.
 * 
 */
public final class FilteredIterable<T> implements i_2<T>
{

    private final org.dmfs.k.i.a_2<j_2<T>> source;
    private final i_2<T> delegate;


    public FilteredIterable(org.dmfs.k.i.a_2<j_2<T>> source, i_2<T> iterable)
    {
        this.source = source;
        this.delegate = iterable;
    }


    @Override
    public org.dmfs.android.e.a_2<j_2<T>> a()
    {
        final org.dmfs.android.e.a_2<j_2<T>> delegateIterator = this.delegate.a();
        // Only hasNext and next go through the filter; close below goes straight to the delegate.
        final Iterator<j_2<T>> filtered = new org.dmfs.j.a.e<j_2<T>>(source, delegateIterator);
        return new org.dmfs.android.e.a_2<j_2<T>>()
        {
            @Override
            public boolean hasNext()
            {
                return filtered.hasNext();
            }


            @Override
            public j_2<T> next()
            {
                return filtered.next();
            }


            @Override
            public void remove()
            {
                // Removal is never supported, even if the delegate would allow it.
                throw new UnsupportedOperationException("Remove is not supported by this iterator.");
            }


            @Override
            public void close() throws IOException
            {
                // Closes the underlying delegate so its resources are released even if iteration
                // stopped early.
                delegateIterator.close();
            }
        };
    }


    @Override
    public Iterator<j_2<T>> iterator()
    {
        // Every call starts a new pass over the delegate, which the caller must close.
        return a();
    }
}
