package org.dmfs.android.e.g;

import java.util.Iterator;

import org.dmfs.android.cursors.CursorIterator;
import org.dmfs.android.cursors.Row;
import org.dmfs.android.e.RowSet;


/**
 * An {@link RowSet} that stands for another one.
 * 
 * @param <T>
 *            The contract of the table.
 */
public abstract class DelegatingRowSet<T> implements RowSet<T>
{
	private final RowSet<T> mDelegate;


	public DelegatingRowSet(RowSet<T> delegate)
	{
		mDelegate = delegate;
	}


	@Override
	public final CursorIterator<Row> open()
	{
		return mDelegate.open();
	}


	@Override
	public final Iterator<Row> iterator()
	{
		return open();
	}
}
