package org.dmfs.android.e.g;

import java.util.Iterator;

import org.dmfs.android.cursors.CursorIterator;
import org.dmfs.android.cursors.Row;
import org.dmfs.android.e.i_2;


/**
 * An {@link i_2} that stands for another one.
 * 
 * @param <T>
 *            The contract of the table.
 */
public abstract class b_2<T> implements i_2<T>
{
	private final i_2<T> mDelegate;


	public b_2(i_2<T> delegate)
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
