package org.dmfs.android.content;

import org.dmfs.android.content.transaction.TransactionContext;


/**
 * A selection clause with its arguments.
 */
public interface Selection
{
	/**
	 * An argument of a selection.
	 */
	interface Argument
	{
		String value();
	}


	/**
	 * Returns the arguments in the order of their <code>?</code> in {@link #clause(TransactionContext)}.
	 */
	Iterable<Argument> arguments(TransactionContext context);


	/**
	 * Returns the selection clause, empty to select all rows.
	 */
	CharSequence clause(TransactionContext context);
}
