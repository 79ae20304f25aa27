package org.dmfs.android.content.specifications;

import org.dmfs.android.content.Specification;

import android.accounts.Account;


/**
 * A {@link Specification} narrowed to the rows of one {@link Account}.
 */
public final class AccountSpecification<T> implements Specification<T>
{
	private final Account mAccount;
	private final Specification<T> mDelegate;


	public AccountSpecification(Account account, Specification<T> delegate)
	{
		mAccount = account;
		mDelegate = delegate;
	}
}
