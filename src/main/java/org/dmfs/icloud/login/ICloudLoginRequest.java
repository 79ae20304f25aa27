/*
 * An HttpRequest for a login POST: the credentials are sent as a JSON body with Accept set to
 * application/json. For a 200 or 409 response the handler parses the body as JSON and returns its
 * authType string. Checked exceptions from the JSON code are rethrown unchanged through
 * sneakyThrow, without being declared.
 */
package org.dmfs.icloud.login;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.dmfs.g.f.a.UserCredentials;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.icloud.JsonResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request that posts the given credentials as JSON and returns the {@code authType} of the response.
 */
public final class ICloudLoginRequest implements HttpRequest<String>
{

    private final UserCredentials credentials;


    public ICloudLoginRequest(UserCredentials credentials)
    {
        this.credentials = credentials;
    }


    private static String fetchAuthType(HttpResponse response) throws IOException
    {
        try
        {
            // getString throws JSONException if authType is missing or null; sneakyThrow rethrows
            // it as is.
            return new JsonResponseHandler().fetchJson(response).getString("authType");
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }


    @Override
    public HttpResponseHandler<String> responseHandler(HttpResponse aResponse)
    {
        int method = aResponse.status();
        // Both 200 OK and 409 Conflict carry a JSON body with authType; any other status gets the
        // handler from a_2.a() instead.
        if (HttpStatus.SC_OK == method || HttpStatus.SC_CONFLICT == method)
        {
            return response -> fetchAuthType(response);
        }
        return org.dmfs.g.k.a_2.a();
    }


    @Override
    public HttpMethod method()
    {
        return HttpMethod.POST;
    }


    @Override
    public void updateHeaders(HttpRequestHeaders headers)
    {
        // Asks the server for JSON, which fetchAuthType expects.
        headers.setHeader("Accept", "application/json");
    }


    @Override
    public HttpRequestEntity requestEntity()
    {
        try
        {
            // Body keys: accountName and password from the credentials, rememberMe false and
            // trustTokens an empty JSON array.
            return new org.dmfs.g.d.d(new JSONObject().put("accountName", credentials.a().toString()).put("password", credentials.b().toString()).put("rememberMe", false)
                .put("trustTokens", new JSONArray()));
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }


    /**
     * Rethrows the given {@link Throwable} unchanged, even if it's a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets T be inferred as RuntimeException at the call sites, so checked
        // exceptions pass with no throws clause; the return type lets callers write throw and
        // satisfy flow analysis.
        throw (T) thrown;
    }
}
