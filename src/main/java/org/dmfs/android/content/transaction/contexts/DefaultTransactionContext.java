package org.dmfs.android.content.transaction.contexts;

import org.dmfs.android.content.transaction.TransactionContext;


/**
 * The {@link TransactionContext} of a single query outside of any transaction.
 */
public final class DefaultTransactionContext implements TransactionContext
{
	public final static DefaultTransactionContext INSTANCE = new DefaultTransactionContext();


	private DefaultTransactionContext()
	{
	}
}
