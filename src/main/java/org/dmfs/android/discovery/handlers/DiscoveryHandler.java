package org.dmfs.android.discovery.handlers;

import android.content.Context;

import org.dmfs.android.discovery.DiscoveryFuture;
import org.dmfs.apachehttp.ApacheExecutor;

/**
 * Abstract interface for discovery handlers.
 * 
 * 
 */
public interface DiscoveryHandler
{
	/**
	 * Interface to notify the result of a discovery.
	 * 
	 * 
	 */
	public interface DiscoveryListener
	{
		/**
		 * Called when a discovery result is available.
		 * 
		 * @param result
		 *            The {@link DiscoveryFuture} that holds the result.
		 */
		public void onDiscovered(DiscoveryFuture result);
	}


	/**
	 * The method either
	 * <ul>
	 * <li>finds a result immediately and returns <code>true</code>, or it</li>
	 * <li>starts a discovery process (sync or async) and returns <code>false</code>. The result is reported via the <code>discoveryListener</code> in this case,
	 * or</li>
	 * <li>does nothing at all and returns <code>false</code>.</li>
	 * </ul>
	 * 
	 * The result is reported via the <code>discoveryListener</code>.
	 * 
	 * @param hostname
	 *            The host name to discover.
	 * @param result
	 *            The {@link DiscoveryFuture} of the discovery.
	 * @param listener
	 *            A {@link DiscoveryListener} that is notified in case of a successful discovery.
	 * @return <code>true</code> if a discovery result was returned, <code>false</code> otherwise.
	 */
	public boolean startDiscovery(ApacheExecutor hostname, DiscoveryFuture result, DiscoveryListener listener);


	public String resolveUrl(String url);


	/**
	 * Called by HandlerDescriptor right after instantiation, and only when the descriptor's config
	 * value is nonzero. Implementations therefore must work without ever being configured.
	 */
	public void configure(Context context, int configVal);
}
