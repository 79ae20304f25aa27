package org.dmfs.android.discovery.handlers;

import android.content.Context;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dmfs.android.discovery.DiscoveryFuture;
import org.dmfs.apachehttp.ApacheExecutor;


/**
 * Base of the {@link DiscoveryHandler}s that find a domain's CalDAV service: keeps what they found, by domain, and returns it as the URL of
 * the domain in the caldav: or caldavs: scheme the setup screens take.
 */
public abstract class AbstractServiceHandler implements DiscoveryHandler
{
	private final Map<String, URI> mFound = new ConcurrentHashMap<String, URI>();


	/**
	 * Finds the CalDAV service of the given domain, or returns <code>null</code>.
	 */
	protected abstract URI findService(ApacheExecutor client, String domain) throws Exception;


	@Override
	public boolean startDiscovery(ApacheExecutor client, DiscoveryFuture result, DiscoveryListener listener)
	{
		try
		{
			String userId = result.awaitResult().userId;
			String domain = userId.substring(userId.indexOf('@') + 1);
			URI service = findService(client, domain);
			if (service != null)
			{
				mFound.put(domain, service);
				listener.onDiscovered(result);
				return true;
			}
		}
		catch (Exception e)
		{
			// nothing found here
		}
		return false;
	}


	@Override
	public String resolveUrl(String domain)
	{
		URI service = domain == null ? null : mFound.get(domain);
		return service == null ? null : ("https".equals(service.getScheme()) ? "caldavs" : "caldav")
			+ service.toString().substring(service.getScheme().length());
	}


	@Override
	public void configure(Context context, int configVal)
	{
	}
}
