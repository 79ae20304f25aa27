package org.dmfs.oauth2;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.apachehttp.HttpClientFactory;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.oauth2.a.FormTokenRequest;
import org.dmfs.oauth2.a.Client;
import org.dmfs.oauth2.a.TokenRequest;
import org.dmfs.oauth2.a.InteractiveGrant;
import org.dmfs.oauth2.exceptions.OAuth2ErrorException;
import org.dmfs.oauth2.exceptions.OAuth2ProtocolException;


/**
 * An OAuth2 client of the authorization code flow: it gives the authorization URL, takes the redirect the provider answers with, exchanges the code
 * for an access and a refresh token and refreshes the access token once it expired. It keeps the state of one authorization; the grant and the token
 * requests are those of {@link org.dmfs.oauth2.a.b.AuthorizationCodeGrant} and {@link FormTokenRequest}.
 */
public final class OAuth2Client
{
    private final OAuth2ClientCredentials mCredentials;
    private final OAuth2ProviderEndpoints mEndpoints;
    private final String mScope;

    private String mRedirectUrl;
    private HttpHost mProxy;
    private org.dmfs.oauth2.a.b.AuthorizationCodeGrant mGrant;
    private InteractiveGrant.a_2 mAuthorized;
    private String mAccessToken;
    private String mRefreshToken;
    private long mExpiresIn;
    private long mExpiresAt;


    /**
     * Creates a client for the given resource. The scope is taken from the <code>scope</code> parameter in the fragment of the resource URI.
     *
     * @param resource
     *            The protected resource.
     * @param credentials
     *            The client credentials.
     * @param endpoints
     *            The provider endpoints.
     */
    public OAuth2Client(URI resource, OAuth2ClientCredentials credentials, OAuth2ProviderEndpoints endpoints)
    {
        mCredentials = credentials;
        mEndpoints = endpoints;
        mScope = new FragmentParameters(resource.getRawFragment()).getValue("scope");
    }


    /**
     * Sets the URL the provider redirects to once the user decided.
     */
    public void setRedirectUrl(String redirectUrl)
    {
        mRedirectUrl = redirectUrl;
    }


    /**
     * The URL the provider redirects to once the user decided.
     */
    public String getRedirectUrl()
    {
        return mRedirectUrl;
    }


    /**
     * Sets the proxy the token requests go through, <code>null</code> for none.
     */
    public void setProxy(HttpHost proxy)
    {
        mProxy = proxy;
    }


    /**
     * Starts anew: no authorization, no tokens.
     */
    public void prepare()
    {
        mGrant = null;
        mAuthorized = null;
        mAccessToken = null;
        mRefreshToken = null;
        mExpiresAt = 0;
    }


    /**
     * Returns the next URL of the authorization.
     *
     * @param url
     *            <code>null</code> to start an authorization (with a new state) and get its URL, else the URL the provider redirected to.
     * @return The URL to load next, <code>null</code> once the redirect carried a code.
     * @throws OAuth2ErrorException
     *             if the provider answered with an error, like <code>access_denied</code>.
     * @throws OAuth2ProtocolException
     *             if the redirect carries neither a code nor an error, or the state of another request.
     */
    public String nextUrl(String url) throws OAuth2ErrorException, OAuth2ProtocolException
    {
        if (url == null)
        {
            mGrant = new org.dmfs.oauth2.a.b.AuthorizationCodeGrant(client(), mScope == null ? null : new org.dmfs.oauth2.a.Scope(mScope),
                Collections.<org.dmfs.o.d.Parameter> emptyList());
            return mGrant.a().toASCIIString();
        }
        if (mGrant == null || !mGrant.b(url))
        {
            return url;
        }
        try
        {
            mAuthorized = mGrant.a(URI.create(url));
        }
        catch (org.dmfs.oauth2.a.a.a_2 e)
        {
            throw new OAuth2ErrorException(e.a(), e.b(), e.c(), mGrant.c());
        }
        catch (ProtocolException e)
        {
            throw new OAuth2ProtocolException(e.getMessage(), e);
        }
        return null;
    }


    /**
     * Returns the access token. The first call exchanges the code of the redirect for the tokens; once the access token expired, or if only a refresh
     * token was set, a new access token is requested with the refresh token.
     */
    public String getAccessToken() throws ClientProtocolException, IOException, OAuth2ProtocolException, OAuth2ErrorException
    {
        if (mAccessToken != null && System.currentTimeMillis() < mExpiresAt)
        {
            return mAccessToken;
        }
        TokenRequest request;
        if (mAuthorized != null)
        {
            request = mAuthorized.a(client());
            mAuthorized = null;
        }
        else if (mRefreshToken != null)
        {
            request = new FormTokenRequest(client(), "grant_type=refresh_token&refresh_token=" + FormTokenRequest.encode(mRefreshToken));
        }
        else
        {
            throw new OAuth2ProtocolException("neither a code nor a refresh token to get an access token with");
        }
        long now = System.currentTimeMillis();
        org.dmfs.oauth2.a.IssuedTokens token;
        try
        {
            token = request.a(executor());
        }
        catch (org.dmfs.oauth2.a.a.a_2 e)
        {
            throw new OAuth2ErrorException(e.a(), e.b(), e.c(), null);
        }
        catch (ProtocolException | org.dmfs.g.e.c_2 e)
        {
            throw new OAuth2ProtocolException("token request failed", e);
        }
        mAccessToken = token.a().toString();
        mExpiresAt = token.c().e();
        mExpiresIn = mExpiresAt - now;
        if (token.b() != null)
        {
            // a provider may keep the refresh token
            mRefreshToken = token.b().toString();
        }
        return mAccessToken;
    }


    /**
     * The refresh token, <code>null</code> before the first access token.
     */
    public String getRefreshToken()
    {
        return mRefreshToken;
    }


    /**
     * Sets the refresh token of an earlier authorization; the next {@link #getAccessToken()} requests a new access token with it.
     */
    public void setRefreshToken(String refreshToken)
    {
        mRefreshToken = refreshToken;
        mAccessToken = null;
    }


    /**
     * The lifetime of the last access token in milliseconds.
     */
    public long getExpiresIn()
    {
        return mExpiresIn;
    }


    /**
     * The time the last access token expires at, in milliseconds since the epoch.
     */
    public long getExpiry()
    {
        return mExpiresAt;
    }


    private org.dmfs.g.a.c_2 executor()
    {
        final HttpClientFactory factory = new org.dmfs.g.h.a.a.a_2(new org.dmfs.g.h.a.a_2(), (int) TimeUnit.SECONDS.toMillis(5),
            (int) TimeUnit.SECONDS.toMillis(4));
        final HttpHost proxy = mProxy;
        return new org.dmfs.g.f.d.b_2(new org.dmfs.g.h.a_2(proxy == null ? factory : () -> {
            AbstractHttpClient client = factory.httpClient();
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            return client;
        }), new org.dmfs.g.f.d.a.a_2(5));
    }


    private Client client()
    {
        return new org.dmfs.oauth2.a.BasicClient(new org.dmfs.oauth2.a.OAuth2Provider(mEndpoints.a(), mEndpoints.b(), new org.dmfs.p.b_2(1, 0, 3600)), mCredentials,
            new org.dmfs.o.h.ParsedUri(new org.dmfs.o.b.EncodedUri(mRedirectUrl)));
    }
}
