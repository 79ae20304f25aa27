package org.dmfs.android.c.a;

import org.dmfs.android.e.OperationTable;

import android.content.ContentProviderOperation;


/**
 * Adds values to a {@link ContentProviderOperation} on a table.
 */
public interface ContentOperation
{
	/**
	 * Adds the values to the given builder and returns it.
	 */
	ContentProviderOperation.Builder a(OperationTable table, ContentProviderOperation.Builder builder);
}
