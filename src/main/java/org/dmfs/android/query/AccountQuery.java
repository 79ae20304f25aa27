package org.dmfs.android.query;

import android.accounts.Account;
import android.database.Cursor;
import android.os.RemoteException;

import org.dmfs.android.content.Projection;
import org.dmfs.android.content.Query;
import org.dmfs.android.content.Selection;
import org.dmfs.android.content.Specification;
import org.dmfs.android.content.UriMapper;
import org.dmfs.android.content.selections.AccountSelection;
import org.dmfs.android.content.selections.CombinedSelection;
import org.dmfs.android.content.specifications.AccountSpecification;
import org.dmfs.android.content.uri.mappers.AccountUriMapper;
import org.dmfs.values.OptionalValue;

/**
 * A {@link Query} that decorates another {@link Query} with a {@link Account} filter.
 *
 */
public final class AccountQuery<T> implements Query<T>
{
    /**
     * The decorated {@link Query}.
     */
    private final Query<T> delegate;

    /**
     * The account to filter for.
     */
    private final Account account;


    /**
     * Creates a new {@link Query} based on another {@link Query} using an
     * {@link Account} as a filter.
     *
     * @param account
     *         The account to filter for.
     * @param delegate
     *         The decorated delegate.
     */
    public AccountQuery(Account account, Query<T> delegate)
    {
        // No null check is made here; a null account is handed as is to AccountUriMapper,
        // AccountSelection and AccountSpecification.
        this.delegate = delegate;
        this.account = account;
    }


    @Override
    public Cursor query(UriMapper uriMapper, Projection<T> projection, Selection selection, OptionalValue<String> sortOrder) throws RemoteException
    {
        // The account is applied twice: the URI goes through AccountUriMapper and the caller's
        // selection is combined with an AccountSelection. Both wrap the caller's values, so
        // filters from outer decorators are kept.
        return delegate.query(new AccountUriMapper(account, uriMapper), projection, new CombinedSelection(selection, new AccountSelection(account)), sortOrder);
    }


    @Override
    public Specification<T> getSpecification()
    {
        // Wraps the delegate's specification instead of replacing it, so the delegate's own
        // constraints still apply.
        return new AccountSpecification<T>(account, delegate.getSpecification());
    }
}
