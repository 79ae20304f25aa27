package org.dmfs.g.a;

import java.io.IOException;
import java.net.URI;

import org.dmfs.http.HttpRequest;
import org.dmfs.http.exceptions.ProtocolException;


/**
 * Sends {@link HttpRequest}s. Implementations decorate one another (redirects, retries, headers).
 */
public interface c_2
{
    /**
     * Sends the request to the given URI and returns the result of its response handler.
     */
    public <T> T a(URI uri, HttpRequest<T> request) throws IOException, ProtocolException;
}
