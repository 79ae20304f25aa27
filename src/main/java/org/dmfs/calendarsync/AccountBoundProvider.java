package org.dmfs.calendarsync;

import android.accounts.Account;
import android.content.ContentProviderClient;

import org.dmfs.android.content.InsertOperation;
import org.dmfs.android.content.Operation;
import org.dmfs.android.content.Predicate;
import org.dmfs.android.content.Table;
import org.dmfs.android.content.TableView;
import org.dmfs.android.content.UriParams;
import org.dmfs.android.content.params.account.AccountUriParams;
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
	public InsertOperation<T> insertOperation(UriParams specification)
	{
		return delegate.insertOperation(new AccountUriParams(account, specification));
	}


	@Override
	public Operation<T> updateOperation(UriParams specification, Predicate describable)
	{
		return delegate.updateOperation(new AccountUriParams(account, specification), describable);
	}


	@Override
	public TableView<T> view(ContentProviderClient client)
	{
		return new AccountQuery<T>(account, delegate.view(client));
	}


	@Override
	public Operation<T> deleteOperation(UriParams specification, Predicate describable)
	{
		return delegate.deleteOperation(new AccountUriParams(account, specification), describable);
	}

}
