package org.dmfs.oauth2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.g.a.c_2;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.MediaType;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.oauth2.exceptions.OAuth2ErrorException;
import org.dmfs.oauth2.exceptions.OAuth2ProtocolException;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * An OAuth2 client of the authorization code flow: it gives the authorization URL, takes the redirect the provider answers with, exchanges the code
 * for an access and a refresh token and refreshes the access token once it expired.
 */
public final class OAuth2Client
{
    /**
     * The lifetime of access tokens the provider gives none for, in seconds.
     */
    private final static long DEFAULT_LIFETIME = 3600;

    private final static MediaType FORM = new MediaType("application/x-www-form-urlencoded", MediaType.charsetParameter("UTF-8"));

    private final static SecureRandom RANDOM = new SecureRandom();

    private final c_2 mExecutor;
    private final org.dmfs.oauth2.c_2 mCredentials;
    private final d_2 mEndpoints;
    private final String mScope;

    private String mRedirectUrl;
    private String mState;
    private String mCode;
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
    public OAuth2Client(URI resource, org.dmfs.oauth2.c_2 credentials, d_2 endpoints)
    {
        mCredentials = credentials;
        mEndpoints = endpoints;
        mScope = new FragmentParameters(resource.getRawFragment()).getValue("scope");
        mExecutor = new org.dmfs.g.f.d.b_2(new org.dmfs.g.h.a_2(new org.dmfs.g.h.a.a.a_2(new org.dmfs.g.h.a.a_2(), (int) TimeUnit.SECONDS.toMillis(5),
            (int) TimeUnit.SECONDS.toMillis(4))), new org.dmfs.g.f.d.a.a_2(5));
        prepare();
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
     * Starts a new authorization: a new state, no code, no tokens.
     */
    public void prepare()
    {
        mState = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
        mCode = null;
        mAccessToken = null;
        mRefreshToken = null;
        mExpiresAt = 0;
    }


    /**
     * Returns the next URL of the authorization.
     *
     * @param url
     *            <code>null</code> to get the authorization URL, else the URL the provider redirected to.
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
            URI endpoint = mEndpoints.a();
            return endpoint.toASCIIString() + (endpoint.getRawQuery() == null ? "?" : "&") + "response_type=code&client_id=" + encode(mCredentials.a())
                + "&redirect_uri=" + encode(mRedirectUrl) + (mScope == null ? "" : "&scope=" + encode(mScope)) + "&state=" + encode(mState);
        }
        if (mRedirectUrl == null || !url.startsWith(mRedirectUrl))
        {
            return url;
        }
        URI redirect = URI.create(url);
        FragmentParameters parameters = new FragmentParameters(redirect.getRawQuery() != null ? redirect.getRawQuery() : redirect.getRawFragment());
        if (!mState.equals(parameters.getValue("state")))
        {
            throw new OAuth2ProtocolException("redirect with the state of another request");
        }
        if (parameters.getValue("error") != null)
        {
            throw new OAuth2ErrorException(parameters.getValue("error"), parameters.getValue("error_description"), parameters.getValue("error_uri"),
                parameters.getValue("state"));
        }
        if (parameters.getValue("code") == null)
        {
            throw new OAuth2ProtocolException("redirect without code");
        }
        mCode = parameters.getValue("code");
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
        if (mCode != null)
        {
            String code = mCode;
            mCode = null;
            requestToken("grant_type=authorization_code&code=" + encode(code) + "&redirect_uri=" + encode(mRedirectUrl));
        }
        else if (mRefreshToken != null)
        {
            requestToken("grant_type=refresh_token&refresh_token=" + encode(mRefreshToken));
        }
        else
        {
            throw new OAuth2ProtocolException("neither a code nor a refresh token to get an access token with");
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


    private void requestToken(String grant) throws IOException, OAuth2ProtocolException, OAuth2ErrorException
    {
        final byte[] body = (grant + "&client_id=" + encode(mCredentials.a()) + "&client_secret=" + encode(mCredentials.b()))
            .getBytes(StandardCharsets.UTF_8);
        JSONObject response;
        try
        {
            response = mExecutor.a(mEndpoints.b(), new TokenRequest(body));
        }
        catch (ProtocolException e)
        {
            throw new OAuth2ProtocolException("token request failed", e);
        }
        try
        {
            if (response.has("error"))
            {
                throw new OAuth2ErrorException(response.getString("error"), response.optString("error_description", null),
                    response.optString("error_uri", null), null);
            }
            long now = System.currentTimeMillis();
            mAccessToken = response.getString("access_token");
            mExpiresIn = TimeUnit.SECONDS.toMillis(response.optLong("expires_in", DEFAULT_LIFETIME));
            mExpiresAt = now + mExpiresIn;
            // a provider may keep the refresh token
            mRefreshToken = response.optString("refresh_token", mRefreshToken);
        }
        catch (JSONException e)
        {
            throw new OAuth2ProtocolException("invalid token response", e);
        }
    }


    private static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("UTF-8 not supported", e);
        }
    }


    /**
     * A form POSTed to the token endpoint. Its result is the JSON the endpoint answers with, the error answers (400, 401) included.
     */
    private final static class TokenRequest implements HttpRequest<JSONObject>
    {
        private final byte[] mBody;


        TokenRequest(byte[] body)
        {
            mBody = body;
        }


        @Override
        public HttpMethod method()
        {
            return HttpMethod.POST;
        }


        @Override
        public void updateHeaders(HttpRequestHeaders headers)
        {
            headers.setHeader("Accept", "application/json");
        }


        @Override
        public HttpRequestEntity requestEntity()
        {
            return new HttpRequestEntity()
            {
                @Override
                public MediaType contentType()
                {
                    return FORM;
                }


                @Override
                public long contentLength()
                {
                    return mBody.length;
                }


                @Override
                public void writeContent(OutputStream out) throws IOException
                {
                    out.write(mBody);
                }
            };
        }


        @Override
        public HttpResponseHandler<JSONObject> responseHandler(HttpResponse response)
        {
            int status = response.status();
            if (status != 200 && status != 400 && status != 401)
            {
                return null;
            }
            return r -> {
                try
                {
                    return new JSONObject(new org.dmfs.g.k.b_2().a(r));
                }
                catch (JSONException e)
                {
                    throw new ProtocolException("token endpoint answered " + status + " without JSON", e);
                }
            };
        }
    }
}
