package org.dmfs.http;

import java.io.IOException;

import org.dmfs.http.exceptions.ProtocolException;


/**
 * Turns a response into the result of a request.
 *
 * @param <T>
 *            The type of the result.
 */
public interface HttpResponseHandler<T>
{
    public T handleResponse(HttpResponse response) throws IOException, ProtocolException;
}
