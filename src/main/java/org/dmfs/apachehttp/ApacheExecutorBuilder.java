/*
 * Collects client settings through setters and turns them into an ApacheExecutor in build().
 * build() makes a fresh DefaultHttpClient on a pooled connection manager, with http on port 80 and
 * https on 443 using the chosen trust store and host name verifier. It then registers every auth
 * scheme under its own name and adds one request interceptor per preemptive scheme. The settings
 * are read only during build, so each build gets its own client, and later setter calls don't
 * change executors already built.
 */
package org.dmfs.apachehttp;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;


/**
 * Builds {@link ApacheExecutor}s.
 */
@SuppressWarnings("deprecation")
public final class ApacheExecutorBuilder
{
    private final List<AuthSchemeFactory> mAuthSchemes = new ArrayList<AuthSchemeFactory>(4);
    /**
     * A preemptive factory sits in both lists: it is registered like any other scheme and also
     * gets an interceptor.
     */
    private final List<AuthSchemeFactory> mPreemptiveSchemes = new ArrayList<AuthSchemeFactory>(4);
    private String mUserAgent;
    private boolean mLogging;
    private KeyStore mKeyStore;
    private X509HostnameVerifier mHostnameVerifier;


    /**
     * Adds an authentication scheme. A preemptive scheme is sent with the first request to a host the client has credentials for.
     */
    public void addAuthScheme(AuthSchemeFactory factory, boolean preemptive)
    {
        mAuthSchemes.add(factory);
        if (preemptive)
        {
            mPreemptiveSchemes.add(factory);
        }
    }


    public void setUserAgent(String userAgent)
    {
        mUserAgent = userAgent;
    }


    /**
     * Sets whether the executor logs each request and its status.
     */
    public void setLogging(boolean logging)
    {
        mLogging = logging;
    }


    /**
     * Sets the trust store for TLS connections, <code>null</code> for the system's.
     */
    public void setKeyStore(KeyStore keyStore)
    {
        mKeyStore = keyStore;
    }


    /**
     * Sets the host name verifier for TLS connections, <code>null</code> for the strict default.
     */
    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
    {
        mHostnameVerifier = hostnameVerifier;
    }


    public ApacheExecutor build() throws IOException, NoSuchAlgorithmException, KeyStoreException
    {
        BasicHttpParams params = new BasicHttpParams();
        // Without a user agent, the client's default stays in place.
        if (mUserAgent != null)
        {
            HttpProtocolParams.setUserAgent(params, mUserAgent);
        }
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try
        {
            SSLSocketFactory socketFactory = new SSLSocketFactory(mKeyStore);
            // A null verifier falls back to the strict one, which requires the host name to match
            // the certificate exactly.
            socketFactory.setHostnameVerifier(mHostnameVerifier == null ? SSLSocketFactory.STRICT_HOSTNAME_VERIFIER : mHostnameVerifier);
            schemes.register(new Scheme("https", socketFactory, 443));
        }
        catch (KeyManagementException e)
        {
            // These two setup failures become IOException, while KeyStoreException and
            // NoSuchAlgorithmException pass through as they are.
            throw new IOException("can't set up TLS", e);
        }
        catch (UnrecoverableKeyException e)
        {
            throw new IOException("can't set up TLS", e);
        }
        // One pool serves all requests of this client, so connections released after consuming
        // responses can be reused.
        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(schemes), params);

        for (AuthSchemeFactory factory : mAuthSchemes)
        {
            // The registry is keyed by scheme name, so a throwaway scheme is created just to learn
            // that name.
            client.getAuthSchemes().register(factory.newInstance(params).getSchemeName(), factory);
        }
        for (final AuthSchemeFactory factory : mPreemptiveSchemes)
        {
            // Inserting at index 0 puts the interceptor ahead of those already there. With
            // preemptive schemes A then B, B's interceptor ends up first; it sets its scheme, and
            // A then sees one set and steps aside.
            client.addRequestInterceptor(new HttpRequestInterceptor()
            {
                @Override
                public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
                {
                    AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
                    CredentialsProvider credentialsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
                    HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                    // It does nothing without auth state, credentials provider or target host, and
                    // also once a scheme is already chosen, whether by a challenge or by an
                    // earlier interceptor.
                    if (authState == null || authState.getAuthScheme() != null || credentialsProvider == null || host == null)
                    {
                        return;
                    }
                    // Credentials are looked up by the target's host name and port, so credentials
                    // set for another host don't trigger a preemptive header.
                    Credentials credentials = credentialsProvider.getCredentials(new AuthScope(host.getHostName(), host.getPort()));
                    if (credentials != null)
                    {
                        AuthScheme scheme = factory.newInstance(request.getParams());
                        // With scheme and credentials in the auth state, the client can add the
                        // authorization header to this first request instead of waiting for a
                        // challenge.
                        authState.update(scheme, credentials);
                    }
                }
            }, 0);
        }
        return new ApacheExecutor(client, mLogging);
    }
}
