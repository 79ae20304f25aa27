package org.dmfs.android.content;

import android.net.Uri;


/**
 * Adds to a content {@link Uri}, like query parameters.
 */
public interface UriMapper
{
	/**
	 * Adds to the given {@link Uri.Builder} and returns it.
	 */
	Uri.Builder apply(Uri.Builder builder);
}
