package org.dmfs.icloud;

import java.io.IOException;

import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.json.JSONObject;

/**
 * {@link HttpResponseHandler} to convert a JSON response into a {@link JSONObject}.
 *
 */
public final class JsonResponseHandler implements HttpResponseHandler
{
    public JSONObject fetchJson(HttpResponse response) throws IOException
    {
        try
        {
            // JSONObject's constructor throws the checked JSONException.
            return new JSONObject(new org.dmfs.g.k.b_2().a(response));
        }
        catch (Throwable e)
        {
            // Rethrown unwrapped so callers see the original exception type rather than a wrapper.
            throw sneakyThrow(e);
        }
    }


    @Override
    public JSONObject handleResponse(final HttpResponse response) throws IOException
    {
        return fetchJson(response);
    }


    /**
     * Rethrows the given {@link Throwable} unchanged, even if it's a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException, so callers need not declare the checked type; the
        // unchecked cast is erased and lets any Throwable pass through.
        throw (T) thrown;
    }
}
