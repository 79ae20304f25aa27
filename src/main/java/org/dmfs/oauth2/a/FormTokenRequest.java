/*
 * Sends an OAuth2 grant to the provider's token endpoint as a UTF-8 form POST that also carries
 * the client id and secret, and turns the JSON answer into issued tokens. The body is built once
 * from the grant string and the encoded credentials. An anonymous HTTP request then writes it, and
 * its response handler reads JSON for statuses 200, 400 and 401. The parsed object is checked for
 * an error before the access token is read, and the expiry is derived from the time the request
 * started.
 */
package org.dmfs.oauth2.a;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.MediaType;
import org.dmfs.http.exceptions.ProtocolException;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * A grant POSTed to the token endpoint of a client's provider as a form, with the client credentials.
 */
public final class FormTokenRequest implements TokenRequest
{
    /**
     * Form media type with an explicit UTF-8 charset, matching the encoding of the body bytes.
     */
    private final static MediaType FORM = new MediaType("application/x-www-form-urlencoded", MediaType.charsetParameter("UTF-8"));

    private final Client mClient;
    private final String mGrant;


    /**
     * @param client
     *            The client.
     * @param grant
     *            The grant parameters, encoded, like <code>grant_type=refresh_token&amp;refresh_token=…</code>.
     */
    public FormTokenRequest(Client client, String grant)
    {
        mClient = client;
        mGrant = grant;
    }


    @Override
    public IssuedTokens a(org.dmfs.g.a.c_2 executor) throws IOException, ProtocolException
    {
        // Taken before the request goes out, so network delay counts against the token lifetime
        // and the computed expiry falls slightly early rather than late.
        final long now = System.currentTimeMillis();
        // The grant must already be encoded; only the credentials are encoded here, so a client id
        // "my app" goes out as "client_id=my+app". Building the bytes once keeps contentLength and
        // writeContent in agreement.
        final byte[] body = (mGrant + "&client_id=" + encode(mClient.b().a()) + "&client_secret=" + encode(mClient.b().b())).getBytes(StandardCharsets.UTF_8);
        final JSONObject response = executor.a(mClient.a().b(), new HttpRequest<JSONObject>()
        {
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
                        return body.length;
                    }


                    @Override
                    public void writeContent(OutputStream out) throws IOException
                    {
                        out.write(body);
                    }
                };
            }


            @Override
            public HttpResponseHandler<JSONObject> responseHandler(HttpResponse response)
            {
                // errors come as JSON with 400 or 401
                final int status = response.status();
                // Statuses other than 200, 400 and 401 get a null handler instead of the JSON
                // reader below.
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
                        // A body that isn't JSON becomes a ProtocolException naming the status,
                        // for a 200 as well as for an error status.
                        throw new ProtocolException("token endpoint answered " + status + " without JSON", e);
                    }
                };
            }
        });

        // Checked before the access token, so an error answer with any of the read statuses
        // surfaces with the provider's code, description and URI; the last two are null when
        // absent.
        if (response.has("error"))
        {
            throw new org.dmfs.oauth2.a.a.a_2(response.optString("error"), response.optString("error_description", null),
                response.optString("error_uri", null));
        }
        final String accessToken;
        try
        {
            accessToken = response.getString("access_token");
        }
        catch (JSONException e)
        {
            throw new ProtocolException("token response without access token", e);
        }
        // Null when the provider issued no refresh token, as IssuedTokens.b documents.
        final String refreshToken = response.optString("refresh_token", null);
        final org.dmfs.p.a_2 start = new org.dmfs.p.a_2(now);
        // expires_in is in seconds: with now = 1,000,000 ms and expires_in = 3600, the expiry is
        // 1,000,000 + 3,600,000 = 4,600,000 ms. Without it, the provider's default lifetime is
        // added to the start time.
        final org.dmfs.p.a_2 expiry = response.has("expires_in") ? new org.dmfs.p.a_2(now + 1000L * response.optLong("expires_in")) : start.a(mClient.a()
            .c());
        return new IssuedTokens()
        {
            @Override
            public CharSequence a()
            {
                return accessToken;
            }


            @Override
            public CharSequence b()
            {
                return refreshToken;
            }


            @Override
            public org.dmfs.p.a_2 c()
            {
                return expiry;
            }
        };
    }


    /**
     * Encodes a form value.
     */
    public static String encode(String value)
    {
        // Every Java platform must support UTF-8, so the catch below exists only to satisfy the
        // checked exception.
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("UTF-8 not supported", e);
        }
    }
}
