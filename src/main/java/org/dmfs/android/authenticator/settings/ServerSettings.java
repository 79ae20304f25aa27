package org.dmfs.android.authenticator.settings;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;
import org.dmfs.android.authenticator.secrets.MMeAuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;

import java.io.IOException;
import java.security.KeyStore;


/**
 * The authentication settings of a server, taken from an {@link AuthToken}. Added to a client as a request interceptor it authenticates its requests:
 * user credentials (or the account id and token of an MMe login) answer the server's challenges, an OAuth2 access token is sent as a bearer token. The
 * key store of a client certificate goes to the client's TLS socket factory (DavClient).
 */
public class ServerSettings implements HttpRequestInterceptor
{
	private final String mUsername;
	private final String mPassword;
	private final String mBearerToken;
	private KeyStore mKeyStore;


	public ServerSettings(AuthToken token)
	{
		if (token instanceof UserCredentialsAuthToken)
		{
			mUsername = ((UserCredentialsAuthToken) token).getUsername();
			mPassword = ((UserCredentialsAuthToken) token).getPassword();
			mBearerToken = null;
		}
		else if (token instanceof ClientCertAuthToken)
		{
			mUsername = ((ClientCertAuthToken) token).getUsername();
			mPassword = ((ClientCertAuthToken) token).getPassword();
			mBearerToken = null;
		}
		else if (token instanceof MMeAuthToken)
		{
			// the account id and its MMe token stand in for user name and password
			mUsername = ((MMeAuthToken) token).getIdentity().id;
			mPassword = ((MMeAuthToken) token).getIdentity().token;
			mBearerToken = null;
		}
		else if (token instanceof OAuth2AuthToken)
		{
			mUsername = null;
			mPassword = null;
			mBearerToken = ((OAuth2AuthToken) token).getAccessToken();
		}
		else
		{
			mUsername = null;
			mPassword = null;
			mBearerToken = null;
		}
	}


	/**
	 * Returns the user name or <code>null</code> if there is none.
	 */
	public String getUsername()
	{
		return mUsername;
	}


	/**
	 * Returns the credentials to answer the server's challenges with or <code>null</code> if there are none.
	 */
	public Credentials getCredentials()
	{
		return mUsername == null ? null : new UsernamePasswordCredentials(mUsername, mPassword);
	}


	/**
	 * Returns the scheme for preemptive authentication or <code>null</code> if there are no credentials.
	 */
	public AuthSchemeFactory getAuthScheme()
	{
		return mUsername == null ? null : new BasicSchemeFactory();
	}


	/**
	 * Returns the key store with the key and certificate chain of the client certificate or <code>null</code> if there is none.
	 */
	public KeyStore getKeyStore()
	{
		return mKeyStore;
	}


	/**
	 * Sets the key store with the key and certificate chain of the client certificate to present to the server.
	 */
	public void setKeyStore(KeyStore keyStore)
	{
		mKeyStore = keyStore;
	}


	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
	{
		if (mBearerToken != null && !request.containsHeader("Authorization"))
		{
			request.addHeader("Authorization", "Bearer " + mBearerToken);
		}
		else if (mUsername != null)
		{
			BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(AuthScope.ANY, getCredentials());
			context.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);
		}
	}
}
