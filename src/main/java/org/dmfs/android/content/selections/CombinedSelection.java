/*
 * Joins the non-empty clauses with and, and appends the arguments of every selection in the same
 * order, so each placeholder keeps its own argument.
 */
package org.dmfs.android.content.selections;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.content.Selection;
import org.dmfs.android.content.transaction.TransactionContext;


/**
 * Selects the rows all of the given {@link Selection}s select.
 */
public final class CombinedSelection implements Selection
{
	private final Selection[] mSelections;


	public CombinedSelection(Selection... selections)
	{
		mSelections = selections;
	}


	@Override
	public Iterable<Argument> arguments(TransactionContext context)
	{
		List<Argument> result = new ArrayList<Argument>();
		for (Selection selection : mSelections)
		{
			for (Argument argument : selection.arguments(context))
			{
				result.add(argument);
			}
		}
		return result;
	}


	@Override
	public CharSequence clause(TransactionContext context)
	{
		StringBuilder result = new StringBuilder();
		for (Selection selection : mSelections)
		{
			CharSequence clause = selection.clause(context);
			if (clause.length() > 0)
			{
				if (result.length() > 0)
				{
					result.append(" and ");
				}
				// Parentheses keep an or inside one clause local: a=? together with b=? or c=?
				// gives (a=?) and (b=? or c=?).
				result.append('(').append(clause).append(')');
			}
		}
		return result;
	}
}
