package org.dmfs.android.davpush;

import org.apache.http.impl.client.AbstractHttpClient;


/**
 * Lets the caller of a transport registration prepare the HTTP client that talks to the push server, e.g. to add credentials.
 */
public interface PushCallback
{
	/**
	 * Prepare the given client before the subscribe request is sent.
	 * 
	 * @param pClient
	 *            The {@link AbstractHttpClient} of the subscribe request.
	 */
	void prepareHttpClient(AbstractHttpClient pClient);
}
