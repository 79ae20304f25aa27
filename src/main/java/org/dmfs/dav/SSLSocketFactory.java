package org.dmfs.dav;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.log.Log2;

/**
 * <p>
 * SSL {@link LayeredSocketFactory} implementation that can be configured with a KeyStore.
 * </p>
 * <p>
 * It disables SSLv2-Hello and enables TLS 1.2, 1.1 and 1.0, in that order of preference.
 * </p>
 * 
 */
public class SSLSocketFactory implements LayeredSocketFactory
{

	/**
	 * A default Host name verifier.
	 */
	public final static DavCompatHostnameVerifier DEFAULT_VERIFIER = new DavCompatHostnameVerifier();

	/**
	 * The protocol versions we support. In that order (first one is preferred).
	 */
	private final static String[] ENABLED_PROTOCOLS = { "TLSv1.2", "TLSv1.1", "TLSv1" };

	/**
	 * The protocol versions we support if strong versions don't work. In that order (first one is preferred).
	 */
	private final static String[] FALLBACK_PROTOCOLS = { "TLSv1", "SSLv3" };

	/**
	 * Cipher suites that are considered strong, in order of preference. Strong = {"strong RSA key" or Elliptic Curve} && {"strong cipher" (AES-256 or 3DES or
	 * AES-128 but not RC4)} && {"strong MAC" (SHA-1 or SHA256 or SHA384, ...)}
	 */
	private final static String[] STRONG_CIPHER_SUITES = { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_RSA_WITH_AES_256_CBC_SHA",

		"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA",

		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", };

	/**
	 * Cipher suites in order of preference that are used if weak cipher suites are allowed. The order is the same as of {@link #STRONG_CIPHER_SUITES}, followed
	 * by the entries with RC4.
	 */
	private final static String[] CIPHER_SUITES_WITH_RC4 = { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_RSA_WITH_AES_256_CBC_SHA",

		"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA",

		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
		"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA",

		"TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDH_RSA_WITH_RC4_128_SHA", "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
		"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5" };

	/**
	 * Cipher suites that are disabled by default, including RC4.
	 */
	private final static String[] CIPHER_SUITES_BLACKLIST = { "SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA",
		"SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
		"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",

		"TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDH_RSA_WITH_RC4_128_SHA", "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
		"SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_RC4_128_MD5",

		"TLS_FALLBACK_SCSV" };

	/**
	 * Export Cipher Suites that are forbidden always.
	 */
	private final static String[] EXPORT_CIPHER_SUITES = { "SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA",
		"SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", };

	private final CertificateTrustManager trustManager;

	private String[] enabledProtocolsCache;
	private String[] enabledCipherSuitesCache;

	private KeyManager[] keyManagers;
	private SSLContext sslContext = null;
	private boolean weakCiphersAllowed = false;
	private X509HostnameVerifier hostnameVerifier;

	public SSLSocketFactory(KeyStore keyStore, CertificateTrustManager trustManager)
	{
		this(keyStore, trustManager, DEFAULT_VERIFIER);
	}

	public SSLSocketFactory(KeyStore keyStore, CertificateTrustManager trustManager, AbstractVerifier hostnameVerifier)
	{
		this.trustManager = trustManager;
		initKeyManagers(keyStore);
		this.hostnameVerifier = hostnameVerifier;
	}

	/**
	 * Create a default SSL socket factory without a {@link KeyStore}.
	 * 
	 * @param trustManager
	 *            The {@link CertificateTrustManager} to use to validate the host certificates
	 */
	public SSLSocketFactory(CertificateTrustManager trustManager)
	{
		this(null, trustManager, DEFAULT_VERIFIER);
	}

	private void verifyHostname(String host, SSLSocket ssl) throws IOException
	{
		if (hostnameVerifier == null)
		{
			// no hostname verifier
			return;
		}

		try
		{
			// throws an HostnameMismatchException on error
			hostnameVerifier.verify(host, ssl);
		}
		catch (HostnameMismatchException e)
		{
			throw new HostnameMismatchException("host name mismatch", host, (X509Certificate) ssl.getSession().getPeerCertificates()[0], e.getCause());
		}
	}

	/**
	 * Tries to find a list of strong cipher suites.
	 * 
	 */
	private String[] selectCipherSuites(SSLSocket ssl, boolean weakAllowed)
	{
		if (enabledCipherSuitesCache != null)
		{
			return enabledCipherSuitesCache;
		}

		List<String> supportedEntries = new ArrayList<String>(Arrays.asList(ssl.getSupportedCipherSuites()));
		List<String> blacklisted = Arrays.asList(weakAllowed ? EXPORT_CIPHER_SUITES : CIPHER_SUITES_BLACKLIST);
		List<String> result = new ArrayList<String>(supportedEntries.size());

		// find certain good cipher suites
		Collections.addAll(result, weakAllowed ? CIPHER_SUITES_WITH_RC4 : STRONG_CIPHER_SUITES);

		// keep only the cipher suites that are supported
		result.retainAll(supportedEntries);

		supportedEntries.removeAll(result);

		// remove all weak cipher suites
		supportedEntries.removeAll(blacklisted);

		// append the remaining (unknown but possibly good) cipher suites
		result.addAll(supportedEntries);

		enabledCipherSuitesCache = new String[result.size()];

		enabledCipherSuitesCache = result.toArray(enabledCipherSuitesCache);

		return enabledCipherSuitesCache;
	}

	private SSLContext getSslContext() throws SSLException
	{
		if (sslContext == null)
		{
			try
			{
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagers, new TrustManager[] { trustManager }, null);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
			catch (KeyManagementException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
		}
		return sslContext;
	}

	/**
	 * Select a list of secure protocols, starting with TLS1.2, if possible.
	 */
	private String[] selectProtocols(SSLSocket ssl, boolean fallback)
	{
		if (enabledProtocolsCache != null)
		{
			return enabledProtocolsCache;
		}

		List<String> supportedEntries = new ArrayList<String>(Arrays.asList(ssl.getSupportedProtocols()));
		String[] protocols = fallback ? FALLBACK_PROTOCOLS : ENABLED_PROTOCOLS;
		List<String> result = new ArrayList<String>(protocols.length);

		Collections.addAll(result, protocols);

		result.retainAll(supportedEntries);

		enabledProtocolsCache = new String[result.size()];
		enabledProtocolsCache = result.toArray(enabledProtocolsCache);
		return enabledProtocolsCache;
	}

	/**
	 * Returns the {@link CertificateTrustManager} used for this socket factory.
	 * 
	 * @return The trust manager of this socket factory.
	 */
	public CertificateTrustManager getTrustManager()
	{
		return trustManager;
	}

	/**
	 * Set a custom key store.
	 * 
	 * @param trustKeyStore
	 *            The trust KeyStore to be used
	 * @throws KeyStoreException
	 *             Thrown if an exception occurs while setting the trust key store
	 * @throws NoSuchAlgorithmException
	 *             Thrown if we can't find the default algorithm
	 */
	public void setKeyStore(final KeyStore trustKeyStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		trustManager.setKeyStore(trustKeyStore);
	}

	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		this.hostnameVerifier = hostnameVerifier;
	}

	/**
	 * Allow or disallow weak ciphers, including RC4. Allowing them also restricts the protocols to the fallback protocols. The default is to disallow these
	 * ciphers.
	 * 
	 * @param allowed
	 *            <code>true</code> to allow weak ciphers, <code>false</code> to disallow weak ciphers.
	 */
	public void setWeakCiphersAllowed(boolean allowed)
	{
		weakCiphersAllowed = allowed;
		// flush caches, allow ciphers/protocols to be re-selected
		enabledCipherSuitesCache = null;
		enabledProtocolsCache = null;
	}

	/**
	 * Initializes all keys managers found in the key store.
	 * 
	 * @param keyStore
	 *            The key store to be used
	 */
	public void initKeyManagers(KeyStore keyStore)
	{
		KeyManager[] keyManagers = null;

		if (keyStore != null)
		{
			try
			{
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagerFactory.init(keyStore, null);
				keyManagers = keyManagerFactory.getKeyManagers();

			}
			catch (UnrecoverableKeyException e)
			{
				Log2.e("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (NoSuchAlgorithmException e)
			{
				Log2.e("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (KeyStoreException e)
			{
				Log2.e("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
		}
		this.keyManagers = keyManagers;
		// force the SSLContext to be recreated with the new key managers
		sslContext = null;
	}

	/**
	 * Skip the system's trust store: trust only the custom key store and accepted certificates.
	 * 
	 * @param skipSystemTrustStore
	 *            <code>true</code> to skip the system's trust store, <code>false</code> to use it.
	 */
	public void setSkipSystemTrustStore(boolean skipSystemTrustStore)
	{
		trustManager.setSkipSystemTrustStore(skipSystemTrustStore);
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

		SSLSocket sslSocket = socket == null ? (SSLSocket) createSocket() : (SSLSocket) socket;
		if (localAddress != null || localPort > 0)
		{
			// we need to bind explicitly
			if (localPort < 0)
			{
				localPort = 0; // indicates "any"
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sslSocket.bind(isa);
		}

		// set SNI
		try
		{
			HostnameSetter.applySni(host, sslSocket);
		}
		catch (Exception e)
		{
			Log2.e("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		// set cipher suites
		sslSocket.setEnabledCipherSuites(selectCipherSuites(sslSocket, weakCiphersAllowed));

		// set enabled levels
		sslSocket.setEnabledProtocols(selectProtocols(sslSocket, weakCiphersAllowed));

		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		sslSocket.connect(remoteAddress, connTimeout);
		sslSocket.setSoTimeout(soTimeout);

		verifyHostname(host, sslSocket);

		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException
	{

		return getSslContext().getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);

		// set SNI
		try
		{
			HostnameSetter.applySni(host, sslSocket);
		}
		catch (Exception e)
		{
			Log2.e("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		sslSocket.setEnabledCipherSuites(selectCipherSuites(sslSocket, weakCiphersAllowed));
		sslSocket.setEnabledProtocols(selectProtocols(sslSocket, weakCiphersAllowed));

		if (hostnameVerifier != null)
		{
			sslSocket.startHandshake();
			verifyHostname(host, sslSocket);
		}

		return sslSocket;
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass().equals(SSLSocketFactory.class);
	}

	@Override
	public int hashCode()
	{
		return SSLSocketFactory.class.hashCode();
	}

	@Override
	public boolean isSecure(Socket socket)
	{
		return true;
	}

	/**
	 * Tries to set the hostname as first client hello field.
	 * 
	 * <p>
	 * NOTE: This class uses reflection to call a <code>setHostname(String)</code> method, because not every socket implementation provides it.
	 * </p>
	 */
	private static class HostnameSetter
	{

		/**
		 * The cached instance of {@link HostnameSetter}. The instance is used to instantly determine if we tried looking up the {@link Method} instance
		 * already.
		 */
		private final static AtomicReference<HostnameSetter> INSTANCE_CACHE = new AtomicReference<HostnameSetter>();

		/**
		 * A weak reference to the class instance on which the looked up method was applied.
		 */
		private final WeakReference<Class<?>> classRef;

		/**
		 * A weak reference to the looked up {@link Method} to apply, or <code>null</code> if the lookup failed.
		 */
		private final WeakReference<Method> methodRef;

		private HostnameSetter(Class<?> clazz, Method method)
		{
			classRef = new WeakReference<Class<?>>(clazz);
			methodRef = method == null ? null : new WeakReference<Method>(method);
		}

		/**
		 * Looks up and returns the {@link Method} to set the host name as first client hello field.
		 */
		private static Method lookupSetHostname(Class<?> classInstance)
		{
			Method method;
			try
			{
				method = classInstance.getMethod("setHostname", String.class);
			}
			catch (SecurityException e)
			{
				// should never happen
				method = null;
				logIgnored(e);
			}
			catch (NoSuchMethodException e)
			{
				// the socket class doesn't support it, silently ignore
				method = null;
				logIgnored(e);
			}

			// store the method lookup result in the cache
			INSTANCE_CACHE.set(new HostnameSetter(classInstance, method));
			return method;
		}

		/**
		 * Receives exceptions that were ignored during the method lookup. Currently does nothing.
		 * 
		 * @param e
		 *            The ignored {@link Exception}.
		 */
		private static void logIgnored(Exception e)
		{
		}

		public static void applySni(String host, SSLSocket socket)
		{
			// try to find the instance cached for the same socket class
			Class<?> classInstance = socket.getClass();
			HostnameSetter hostnameSetter = INSTANCE_CACHE.get();

			Method hostnameSetMethod;
			if (hostnameSetter == null)
			{
				// no cached instance, look-up needed
				hostnameSetMethod = lookupSetHostname(classInstance);
			}
			else
			{
				// check if the instance matches the provided socket class.
				hostnameSetMethod = hostnameSetter.getCachedMethod(classInstance);
			}

			if (hostnameSetMethod != null)
			{
				// there is a host name setter method, so call it
				try
				{
					hostnameSetMethod.invoke(socket, host);
				}
				catch (IllegalArgumentException e)
				{
					// should never happen
					ignoreError(e);
				}
				catch (IllegalAccessException e)
				{
					// should never happen
					ignoreError(e);
				}
				catch (InvocationTargetException e)
				{
					// should never happen
					ignoreError(e);
				}
			}
		}

		/**
		 * Get the cached method for the provided socket class, looking it up again if the cache doesn't match.
		 * 
		 * @param classInstance
		 *            The class of the socket.
		 * @return The host name setter {@link Method} or <code>null</code> if the class doesn't provide one.
		 */
		private Method getCachedMethod(Class<?> classInstance)
		{
			if (classRef.get() != classInstance)
			{
				// class does not match
				return lookupSetHostname(classInstance);
			}

			if (methodRef == null)
			{
				// method is not set
				return null;
			}

			Method method = methodRef.get();
			if (method == null)
			{
				// the method has been garbage collected
				return lookupSetHostname(classInstance);
			}

			// the looked up method exists and applies to the provided socket class
			return method;
		}

		/**
		 * Ignores an error caught in this class.
		 * 
		 * @param exception
		 *            The ignored {@link Exception}.
		 */
		private static void ignoreError(Exception exception)
		{
		}

	}
}
