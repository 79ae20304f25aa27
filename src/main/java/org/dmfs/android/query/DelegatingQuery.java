/*
 * Passes both Query calls unchanged to the wrapped query, so a subclass adds only its own members
 * and type. Because query and getSpecification are final, a subclass cannot alter the URI,
 * projection, selection, sort order or specification. Any such change must happen inside the
 * delegate given to the constructor.
 */
package org.dmfs.android.query;

import android.database.Cursor;
import android.os.RemoteException;

import org.dmfs.android.content.Projection;
import org.dmfs.android.content.Query;
import org.dmfs.android.content.Selection;
import org.dmfs.android.content.Specification;
import org.dmfs.android.content.UriMapper;
import org.dmfs.values.OptionalValue;

/**
 * A base class for {@link Query} decorators.
 * <p>
 * It simply delegates the calls to the wrapped {@link Query}.
 *
 */
public abstract class DelegatingQuery<T> implements Query<T>
{
    private final Query<T> delegate;


    public DelegatingQuery(Query<T> delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public final Cursor query(UriMapper uriMapper, Projection<T> projectionTemplate, Selection selectionTemplate, OptionalValue<String> sortOrderTemplate)
            throws RemoteException
    {
        return delegate.query(uriMapper, projectionTemplate, selectionTemplate, sortOrderTemplate);
    }


    @Override
    public final Specification<T> getSpecification()
    {
        return delegate.getSpecification();
    }

}
