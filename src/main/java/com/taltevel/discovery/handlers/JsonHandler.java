/*
 * Lets one object be both the GET request and its response handler: on a 200 answer it reads the
 * whole body into memory, decodes it as UTF-8, parses any JSON value and hands it to the
 * subclass's result. JSON errors and failed casts in result become ResponseException naming the
 * request URI.
 */
package com.taltevel.discovery.handlers;

import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.http.exceptions.ResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;


/**
 * Base of the discovery directory's handlers: a GET whose successful JSON answer is turned into the result.
 */
abstract class JsonHandler<T> implements HttpRequest<T>, HttpResponseHandler<T>
{
    @Override
    public final HttpMethod method()
    {
        return HttpMethod.GET;
    }


    @Override
    public final void updateHeaders(HttpRequestHeaders headers)
    {
        headers.setHeader("Accept", "application/json");
    }


    @Override
    public final HttpRequestEntity requestEntity()
    {
        return null;
    }


    @Override
    public final HttpResponseHandler<T> responseHandler(HttpResponse response) throws ProtocolException
    {
        // other answers make the executor throw
        return response.status() == 200 ? this : null;
    }


    @Override
    public final T handleResponse(HttpResponse response) throws IOException, ProtocolException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.responseEntity().contentStream();
        try
        {
            byte[] buffer = new byte[4096];
            int read;
            // Copies until read returns -1 at the end of the stream; the finally closes the stream
            // even if reading fails.
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        }
        finally
        {
            in.close();
        }
        try
        {
            // nextValue accepts an object, an array or a plain value, so each subclass casts to
            // the form it expects and a wrong form surfaces here as ClassCastException.
            return result(new JSONTokener(out.toString("UTF-8")).nextValue());
        }
        catch (JSONException | ClassCastException e)
        {
            throw new ResponseException("invalid answer from " + response.requestUri(), e);
        }
    }


    /**
     * Returns the result of the given JSON value.
     */
    abstract T result(Object json) throws JSONException;


    static List<String> strings(JSONArray array) throws JSONException
    {
        List<String> result = new ArrayList<String>();
        // A null array counts as zero entries, so an absent key reads as an empty list.
        for (int i = 0, count = array == null ? 0 : array.length(); i < count; ++i)
        {
            result.add(array.getString(i));
        }
        return result;
    }
}
