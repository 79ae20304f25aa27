package org.dmfs.icloud.login;

import java.io.IOException;

import org.dmfs.g.a.d;
import org.dmfs.g.b.g;
import org.dmfs.g.f.a.n;
import org.dmfs.g.g.c_2;
import org.dmfs.g.g.f;
import org.dmfs.g.g.k;
import org.dmfs.icloud.JsonResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request that posts the given credentials as JSON and returns the {@code authType} of the response.
 */
public final class ICloudLoginRequest implements org.dmfs.g.a.a_2<String>
{

    private final f<String> acceptHeader = new c_2<>("ACCEPT", g.a);
    private final n credentials;


    public ICloudLoginRequest(n credentials)
    {
        this.credentials = credentials;
    }


    private static String fetchAuthType(d response) throws IOException
    {
        try
        {
            // getString throws if authType is missing, and that exception propagates unwrapped.
            return new JsonResponseHandler().fetchJson(response).getString("authType");
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }


    @Override
    public org.dmfs.g.a.f<String> a(d aResponse)
    {
        org.dmfs.g.b_2 method = aResponse.a();
        // Only these two values get the JSON handler; any other response falls through to the
        // default handler below.
        if (org.dmfs.g.b_2.e.equals(method) || org.dmfs.g.b_2.D.equals(method))
        {
            return response -> fetchAuthType(response);
        }
        return org.dmfs.g.k.a_2.a();
    }


    @Override
    public org.dmfs.g.a_2 a()
    {
        return org.dmfs.g.a_2.c;
    }


    @Override
    public org.dmfs.g.g.g b()
    {
        // Asks for a JSON answer, since the response is parsed as JSON.
        return new k(acceptHeader.b("application/json"));
    }


    @Override
    public org.dmfs.g.a.b_2 c()
    {
        try
        {
            // put() can throw the checked JSONException, which is rethrown unwrapped below;
            // rememberMe is always false and trustTokens always empty.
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
        throw (T) thrown;
    }
}
