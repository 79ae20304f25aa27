/*
 * Runs before each request and, if no scheme is set yet, fills the target's auth state with a
 * fresh scheme from the factory and the credentials stored for the target host, so the first
 * request already carries authentication.
 */
package org.dmfs.dav;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;


/**
 * Authenticates each request before the server asks for it, with the credentials of the client's credentials provider and the scheme of the given
 * factory.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor
{
	private final AuthSchemeFactory mSchemeFactory;


	public PreemptiveAuthInterceptor(AuthSchemeFactory schemeFactory)
	{
		mSchemeFactory = schemeFactory;
	}


	@Override
	public void process(HttpRequest request, HttpContext context)
	{
		AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		// Returns early when there is no target auth state, or when a scheme has already been
		// chosen, so that scheme is not replaced.
		if (authState == null || authState.getAuthScheme() != null)
		{
			return;
		}
		CredentialsProvider credentialsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
		HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		if (credentialsProvider == null || host == null)
		{
			return;
		}
		// Credentials are looked up for the exact host name and port of the target; if there are
		// none, the request goes out without authentication.
		Credentials credentials = credentialsProvider.getCredentials(new AuthScope(host.getHostName(), host.getPort()));
		if (credentials != null)
		{
			// A new scheme instance is built for each request from the request's params.
			authState.update(mSchemeFactory.newInstance(request.getParams()), credentials);
		}
	}
}
