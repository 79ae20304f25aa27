/*
 * Wraps another HttpClientFactory. When a key store is given, it registers an https scheme on port
 * 443 on each client the delegate makes, with a socket factory that uses a CertificateTrustManager
 * over that key store.
 */
package com.taltevel.smoothsetup.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.apachehttp.HttpClientFactory;
import org.dmfs.dav.CertificateTrustManager;
import org.dmfs.dav.SSLSocketFactory;


/**
 * Makes the clients of another factory trust the certificates of a {@link KeyStore} for HTTPS, or the system's if there is none.
 */
public final class TrustedExecutor implements HttpClientFactory
{
	private final HttpClientFactory mDelegate;
	private final KeyStore mKeyStore;


	public TrustedExecutor(HttpClientFactory delegate, KeyStore keyStore)
	{
		mDelegate = delegate;
		mKeyStore = keyStore;
	}


	@Override
	public AbstractHttpClient httpClient() throws IOException
	{
		AbstractHttpClient client = mDelegate.httpClient();
		// With a null key store, the delegate's client is returned as it is.
		if (mKeyStore != null)
		{
			try
			{
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new SSLSocketFactory(new CertificateTrustManager(mKeyStore)), 443));
			}
			catch (GeneralSecurityException e)
			{
				// Key store errors are turned into IOException, the only checked exception
				// httpClient declares.
				throw new IOException("can't trust the given key store", e);
			}
		}
		return client;
	}
}
