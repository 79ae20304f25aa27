package org.dmfs.android.authenticator;

import android.content.Context;
import android.webkit.WebView;

import org.apache.http.HttpHost;


/**
 * Routes the requests of the WebViews of this process through an HTTP proxy.
 */
public final class WebViewProxy
{
	private WebViewProxy()
	{
	}


	/**
	 * Sets the proxy the given WebView loads its pages through.
	 *
	 * @param context
	 *            A {@link Context}.
	 * @param webView
	 *            The {@link WebView}.
	 * @param proxy
	 *            The proxy, <code>null</code> for a direct connection.
	 */
	public static void setProxy(Context context, WebView webView, HttpHost proxy)
	{
		for (String scheme : new String[] { "http", "https" })
		{
			if (proxy == null)
			{
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
			else
			{
				System.setProperty(scheme + ".proxyHost", proxy.getHostName());
				System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getPort()));
			}
		}
	}
}
