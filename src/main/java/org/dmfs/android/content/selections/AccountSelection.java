/*
 * Binds the first placeholder to the account name and the second to its type. Both methods ignore
 * the transaction context, so the selection is the same in every context.
 */
package org.dmfs.android.content.selections;

import java.util.Arrays;

import org.dmfs.android.content.Selection;
import org.dmfs.android.content.transaction.TransactionContext;

import android.accounts.Account;


/**
 * Selects the rows of one {@link Account} by the columns <code>account_name</code> and <code>account_type</code>.
 */
public final class AccountSelection implements Selection
{
	private final Account mAccount;


	public AccountSelection(Account account)
	{
		mAccount = account;
	}


	@Override
	public Iterable<Argument> arguments(TransactionContext context)
	{
		// The argument order must follow the placeholder order in clause. Each value is read from
		// the account when it is asked for.
		return Arrays.<Argument> asList(new Argument()
		{
			@Override
			public String value()
			{
				return mAccount.name;
			}
		}, new Argument()
		{
			@Override
			public String value()
			{
				return mAccount.type;
			}
		});
	}


	@Override
	public CharSequence clause(TransactionContext context)
	{
		return "account_name = ? and account_type = ?";
	}
}
