package org.dmfs.calendarsync;

import android.accounts.Account;
import android.content.ContentProviderClient;

import org.dmfs.android.content.InsertOperation;
import org.dmfs.android.content.Operation;
import org.dmfs.android.content.Selection;
import org.dmfs.android.content.Table;
import org.dmfs.android.content.Query;
import org.dmfs.android.content.UriMapper;
import org.dmfs.android.content.uri.mappers.AccountUriMapper;
import org.dmfs.android.query.AccountQuery;

/**
 * Table decorator that ties every insert, update and delete to one account by wrapping the URI
 * params in AccountUriParams. Reads are wrapped in an AccountQuery for the same account.
 */
public final class AccountBoundProvider<T> implements Table<T>
{
	private final Table<T> delegate;
	private final Account account;


	public AccountBoundProvider(Account account, Table<T> delegate)
	{
		this.delegate = delegate;
		this.account = account;
	}


	@Override
	public InsertOperation<T> insertOperation(UriMapper specification)
	{
		return delegate.insertOperation(new AccountUriMapper(account, specification));
	}


	@Override
	public Operation<T> updateOperation(UriMapper specification, Selection describable)
	{
		return delegate.updateOperation(new AccountUriMapper(account, specification), describable);
	}


	@Override
	public Query<T> view(ContentProviderClient client)
	{
		return new AccountQuery<T>(account, delegate.view(client));
	}


	@Override
	public Operation<T> deleteOperation(UriMapper specification, Selection describable)
	{
		return delegate.deleteOperation(new AccountUriMapper(account, specification), describable);
	}

}
