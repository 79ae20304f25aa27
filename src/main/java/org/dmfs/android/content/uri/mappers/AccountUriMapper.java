/*
 * Lets the delegate build first, then appends the account's name and type as query parameters, so
 * several mappers can be nested, each adding to what its inner one produced.
 */
package org.dmfs.android.content.uri.mappers;

import org.dmfs.android.content.UriMapper;

import android.accounts.Account;
import android.net.Uri;


/**
 * Adds the query parameters <code>account_name</code> and <code>account_type</code> of an {@link Account}.
 */
public final class AccountUriMapper implements UriMapper
{
	private final Account mAccount;
	private final UriMapper mDelegate;


	public AccountUriMapper(Account account, UriMapper delegate)
	{
		mAccount = account;
		mDelegate = delegate;
	}


	@Override
	public Uri.Builder apply(Uri.Builder builder)
	{
		return mDelegate.apply(builder).appendQueryParameter("account_name", mAccount.name).appendQueryParameter("account_type", mAccount.type);
	}
}
