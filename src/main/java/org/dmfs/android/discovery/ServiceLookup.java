package org.dmfs.android.discovery;

import android.accounts.AuthenticatorException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.authenticator.SecretException;

import org.dmfs.android.discovery.handlers.DiscoveryHandler;

/**
 * Looks up discovery results and converts between URLs, host names and service names. discover may
 * block, which is why it declares InterruptedException and TimeoutException.
 */
public interface ServiceLookup
{
	/**
	 * Starts a lookup for the given {@link DiscoveryFuture}. The result will be notified via the given {@link DiscoveryHandler.DiscoveryListener}.
	 * 
	 * @param discoveryFuture
	 *            The {@link DiscoveryFuture} to look up.
	 * @param discoveryListener
	 *            The {@link DiscoveryHandler.DiscoveryListener} to notify.
	 */
	public abstract void discover(DiscoveryFuture discoveryFuture, DiscoveryHandler.DiscoveryListener discoveryListener) throws InterruptedException, TimeoutException,
		ExecutionException, AuthenticatorException, IOException, SecretException;

	/**
	 * Retrieve the host name for the given URL.
	 * 
	 * @param url
	 *            The URL to lookup.
	 * @return The host name.
	 */
	public abstract String resolveName(String url);

	/**
	 * Resolve the given service name to an URL.
	 * 
	 * @param serviceName
	 *            The service name.
	 * @return The URL.
	 */
	public abstract String resolveUrl(String serviceName);

}
