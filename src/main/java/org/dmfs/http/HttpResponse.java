package org.dmfs.http;

import java.net.URI;


/**
 * A response to an {@link HttpRequest}.
 */
public interface HttpResponse
{
    /**
     * The status code of the response.
     */
    public int status();


    /**
     * The value of the first header with the given name, or <code>null</code>.
     */
    public String header(String name);


    /**
     * The body of the response, or <code>null</code> if it has none.
     */
    public HttpResponseEntity responseEntity();


    /**
     * The URI the request was sent to.
     */
    public URI requestUri();
}
