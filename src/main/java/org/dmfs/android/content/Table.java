package org.dmfs.android.content;

import android.content.ContentProviderClient;


/**
 * A content provider table.
 * 
 * @param <T>
 *            The contract of the table.
 */
public interface Table<T>
{
	/**
	 * Returns an {@link InsertOperation} of a row at the {@link android.net.Uri} the given {@link UriMapper} adds to.
	 */
	InsertOperation<T> insertOperation(UriMapper uriMapper);


	/**
	 * Returns an {@link Operation} that updates the selected rows.
	 */
	Operation<T> updateOperation(UriMapper uriMapper, Selection selection);


	/**
	 * Returns an {@link Operation} that deletes the selected rows.
	 */
	Operation<T> deleteOperation(UriMapper uriMapper, Selection selection);


	/**
	 * Returns a {@link Query} of the table through the given {@link ContentProviderClient}.
	 */
	Query<T> view(ContentProviderClient client);
}
