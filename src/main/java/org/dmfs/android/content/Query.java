package org.dmfs.android.content;

import org.dmfs.values.OptionalValue;

import android.database.Cursor;
import android.os.RemoteException;


/**
 * A query of a content provider table.
 * 
 * @param <T>
 *            The contract of the table.
 */
public interface Query<T>
{
	/**
	 * Queries the table.
	 * 
	 * @param uriMapper
	 *            Adds to the table {@link android.net.Uri}.
	 * @param projection
	 *            The columns to return.
	 * @param selection
	 *            The rows to return.
	 * @param sortOrder
	 *            The optional sort order.
	 */
	Cursor query(UriMapper uriMapper, Projection<T> projection, Selection selection, OptionalValue<String> sortOrder) throws RemoteException;


	/**
	 * Returns the {@link Specification} of the rows this query returns.
	 */
	Specification<T> getSpecification();
}
