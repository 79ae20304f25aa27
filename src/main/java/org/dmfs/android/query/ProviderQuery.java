package org.dmfs.android.query;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.List;

import org.dmfs.android.content.Projection;
import org.dmfs.android.content.Query;
import org.dmfs.android.content.Selection;
import org.dmfs.android.content.Specification;
import org.dmfs.android.content.UriMapper;
import org.dmfs.android.content.specifications.UriSpecification;
import org.dmfs.android.content.transaction.contexts.DefaultTransactionContext;
import org.dmfs.values.OptionalValue;

/**
 * A {@link Query} for a specific {@link Uri}. It uses the provided {@link ContentProviderClient} to execute the actual query.
 *
 */
public final class ProviderQuery<T> implements Query<T>
{
    /**
     * The {@link ContentProviderClient} to query the data.
     */
    private final ContentProviderClient provider;

    /**
     * The {@link Uri} of the data to query.
     */
    private final Uri uri;


    /**
     * Creates a new {@link ProviderQuery}.
     *
     * @param provider
     *         The {@link ContentProviderClient} to query the data.
     * @param uri
     *         The {@link Uri} of the data.
     */
    public ProviderQuery(ContentProviderClient provider, Uri uri)
    {
        this.provider = provider;
        this.uri = uri;
    }


    @Override
    public Cursor query(UriMapper uriMapper, Projection<T> projection, Selection selection, OptionalValue<String> sortOrder) throws RemoteException
    {
        // Arguments are collected in iteration order, which must match the order of the
        // placeholders in the clause built below. Both use the same transaction context.
        List<String> arguments = new LinkedList<String>();
        for (Selection.Argument s : selection.arguments(DefaultTransactionContext.INSTANCE))
        {
            arguments.add(s.value());
        }

        String[] columns = projection.toArray();

        // An absent sort order becomes null, which leaves the row order to the provider's default.
        Cursor c = provider.query(uriMapper.apply(uri.buildUpon()).build(), columns, selection.clause(DefaultTransactionContext.INSTANCE).toString(),
                arguments.toArray(new String[arguments.size()]), sortOrder.value(null));

        // Some providers return null instead of a cursor. An empty MatrixCursor with the requested
        // columns is returned instead, so callers never get null.
        return c == null ? new MatrixCursor(columns) : c;
    }


    @Override
    public Specification<T> getSpecification()
    {
        // The specification comes only from the URI; the mapper and selection passed to query are
        // not part of it.
        return new UriSpecification<T>(uri);
    }
}
