package org.dmfs.android.c.a;

import org.dmfs.android.e.n;

import android.content.ContentProviderOperation;


/**
 * Adds values to a {@link ContentProviderOperation} on a table.
 */
public interface b_2
{
	/**
	 * Adds the values to the given builder and returns it.
	 */
	ContentProviderOperation.Builder a(n table, ContentProviderOperation.Builder builder);
}
