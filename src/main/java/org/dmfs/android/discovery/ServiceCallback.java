package org.dmfs.android.discovery;

import android.net.Uri;

/**
 * Callback to return (asynchronous) results.
 * 
 */
public interface ServiceCallback
{
	/**
	 * Reports the resulting URI together with the future it belongs to.
	 */
	void onUriReceived(DiscoveryFuture future, Uri itemUri);


	void onError(String statusReasonPhrase);
}
