package org.dmfs.android.servicediscovery;

import android.net.Uri;


/**
 * A resource found on a server, like an address book.
 */
public abstract class AbstractResource
{
	/**
	 * Returns the {@link Uri} of this resource.
	 */
	public abstract Uri getUri();


	/**
	 * Returns the name of this resource.
	 */
	public abstract String getName();
}
