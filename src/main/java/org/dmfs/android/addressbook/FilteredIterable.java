/*
 * Wraps a RowSet so that each opened iterator yields only the rows the Filter accepts. open()
 * opens the delegate's CursorIterator and wraps it in a FilteredIterator. It then returns a
 * CursorIterator whose hasNext and next go through the filter while close goes straight to the
 * delegate, so closing the returned iterator releases the delegate cursor.
 */
package org.dmfs.android.addressbook;

import java.io.IOException;
import java.util.Iterator;

import org.dmfs.android.e.RowSet;
import org.dmfs.android.cursors.CursorIterator;
import org.dmfs.android.cursors.Row;
import org.dmfs.iterators.Filtering.Filter;
import org.dmfs.iterators.decorators.FilteredIterator;

/**
 * An {@link RowSet} that filters the elements from its delegate {@link RowSet}.
 * 
 */
public final class FilteredIterable<T> implements RowSet<T>
{

    private final Filter<Row> source;
    private final RowSet<T> delegate;


    public FilteredIterable(Filter<Row> source, RowSet<T> iterable)
    {
        this.source = source;
        this.delegate = iterable;
    }


    @Override
    public CursorIterator<Row> open()
    {
        // Kept as a separate reference because the FilteredIterator view has no close; close()
        // below needs this one.
        final CursorIterator<Row> delegateIterator = this.delegate.open();
        final Iterator<Row> filtered = new FilteredIterator<Row>(delegateIterator, source);
        return new CursorIterator<Row>()
        {
            @Override
            public boolean hasNext()
            {
                return filtered.hasNext();
            }


            @Override
            public Row next()
            {
                return filtered.next();
            }


            @Override
            public void remove()
            {
                throw new UnsupportedOperationException("Remove is not supported by this iterator.");
            }


            @Override
            public void close() throws IOException
            {
                delegateIterator.close();
            }
        };
    }


    @Override
    public Iterator<Row> iterator()
    {
        // Each call opens a fresh delegate iterator, exactly as open() does.
        return open();
    }
}
