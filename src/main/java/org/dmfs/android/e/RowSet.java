package org.dmfs.android.e;

import org.dmfs.android.cursors.CursorIterator;
import org.dmfs.android.cursors.Row;


/**
 * The {@link Row}s of a table, read through a {@link CursorIterator} that must be closed.
 * 
 * @param <T>
 *            The contract of the table.
 */
public interface RowSet<T> extends Iterable<Row>
{
	/**
	 * Queries the rows, the result must be closed.
	 */
	CursorIterator<Row> open();
}
