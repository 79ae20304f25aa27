/*
 * Wraps another query so that it sees its URI mapping and its specification through decorated
 * forms. DecoratedUriMapper wraps the caller's mapper, and DecoratedSpecification wraps the
 * delegate's own specification.
 */
package org.dmfs.android.query;

import android.database.Cursor;
import android.os.RemoteException;

import org.dmfs.android.content.Projection;
import org.dmfs.android.content.Query;
import org.dmfs.android.content.Selection;
import org.dmfs.android.content.Specification;
import org.dmfs.android.content.UriMapper;
import org.dmfs.android.content.specifications.DecoratedSpecification;
import org.dmfs.android.content.uri.mappers.DecoratedUriMapper;
import org.dmfs.values.OptionalValue;

/**
 * A {@link Query} decorator that decorates the {@link UriMapper} and the {@link Specification} of the underlying {@link Query}.
 *
 */
public final class UriQuery<T> implements Query<T>
{
    /**
     * The decorated {@link Query};
     */
    private final Query<T> delegate;


    public UriQuery(Query<T> delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public Cursor query(UriMapper uriMapper, Projection<T> projection, Selection selection, OptionalValue<String> sortOrder) throws RemoteException
    {
        // Only the mapper changes on the way down. Projection, selection and sort order reach the
        // delegate exactly as the caller passed them.
        return delegate.query(new DecoratedUriMapper(uriMapper), projection, selection, sortOrder);
    }


    @Override
    public Specification<T> getSpecification()
    {
        // The delegate's specification is fetched and wrapped again on each call, so nothing is
        // cached here.
        return new DecoratedSpecification<T>(delegate.getSpecification());
    }
}
