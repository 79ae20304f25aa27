package org.dmfs.carddav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.apache.http.HttpHost;
import org.dmfs.dav.ProxyUtils;
import org.dmfs.log.Log2;

public class ProxySettings
{
	/**
	 * Returns the {@link HttpHost} for the selected proxy settings. This may return null if no proxy host or an invalid host has been configured.
	 * 
	 * @param context
	 *            The current Context.
	 * @param account
	 *            The Account to get the proxy settings for.
	 * @return The {@link HttpHost} that was configured or null if no valid {@link HttpHost} could be obtained.
	 */
	public static HttpHost getProxyHost(Context context, Account account)
	{
		HttpHost proxy = null;
		AccountManager accountManager = AccountManager.get(context);
		String proxyTypeSetting = accountManager.getUserData(account, "proxy_type");

		// A missing setting or "no_proxy" means no proxy, and null is returned.
		if (proxyTypeSetting != null && !"no_proxy".equals(proxyTypeSetting))
		{
			try
			{
				// Unrecognised setting values also leave the result null.
				if ("system_http_proxy".equals(proxyTypeSetting))
				{
					proxy = ProxyUtils.getProxy(context);
				}
				else if ("custom_http_proxy".equals(proxyTypeSetting))
				{
					proxy = ProxyUtils.getProxy(context, accountManager.getUserData(account, "http_proxy_host"));
				}
			}
			catch (IllegalArgumentException e)
			{
				// An invalid address is logged and yields null rather than an exception, so
				// callers must handle null.
				Log2.e("org.dmfs.settings", "can't determine proxy address", e);
			}
		}

		return proxy;
	}
}
