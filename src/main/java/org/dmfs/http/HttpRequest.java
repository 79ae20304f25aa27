package org.dmfs.http;

import org.dmfs.http.exceptions.ProtocolException;


/**
 * An HTTP request: its method, headers and body, and the {@link HttpResponseHandler} for each response.
 *
 * @param <T>
 *            The type of the result of this request.
 */
public interface HttpRequest<T>
{
    /**
     * The method of this request.
     */
    public HttpMethod method();


    /**
     * Sets the request specific headers.
     */
    public void updateHeaders(HttpRequestHeaders headers);


    /**
     * The body of this request, or <code>null</code> if it has none.
     */
    public HttpRequestEntity requestEntity();


    /**
     * Returns the handler for the given response, or <code>null</code> if this request doesn't handle responses like this one.
     */
    public HttpResponseHandler<T> responseHandler(HttpResponse response) throws ProtocolException;
}
