package org.dmfs.android.query;

import android.database.Cursor;
import android.os.RemoteException;

import org.dmfs.android.content.Projection;
import org.dmfs.android.content.Query;
import org.dmfs.android.content.Selection;
import org.dmfs.android.content.Specification;
import org.dmfs.android.content.UriMapper;
import org.dmfs.values.OptionalValue;
import org.dmfs.values.PresentValue;

/**
 * A {@link Query} decorator that decorates another {@link Query} and uses a key, like a row Id, as the sort order if no sort order is given.
 *
 */
public final class KeyArgumentQuery<T> implements Query<T>
{
    /**
     * The decorated {@link Query}.
     */
    private final Query<T> delegate;

    /**
     * The key to sort by if no sort order is given.
     */
    private final String key;


    /**
     * Creates a new {@link KeyArgumentQuery} that wraps another {@link Query} and uses a key, like a row Id, as the sort order if no sort order is given.
     *
     * @param key
     *         The key to sort by if no sort order is given.
     * @param delegate
     *         The {@link Query} to decorate.
     */
    public KeyArgumentQuery(String key, Query<T> delegate)
    {
        // The key is used verbatim as a sort clause when none is given, so it must be a valid
        // ORDER BY expression for the delegate's provider.
        this.delegate = delegate;
        this.key = key;
    }


    @Override
    public Cursor query(UriMapper uriMapper, Projection<T> projection, Selection selection, OptionalValue<String> sortOrder) throws RemoteException
    {
        // A given sort order always wins. If it is absent the key is used, so the delegate always
        // receives a present value. For example, with no sort order and key "_id", the delegate
        // sorts by "_id".
        return delegate.query(uriMapper, projection, selection, new PresentValue(sortOrder.value(key)));
    }


    @Override
    public Specification<T> getSpecification()
    {
        // The sort fallback does not affect the specification.
        return delegate.getSpecification();
    }

}
