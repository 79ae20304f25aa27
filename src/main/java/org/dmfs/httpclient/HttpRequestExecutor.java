package org.dmfs.httpclient;

import java.net.URI;

import org.dmfs.http.HttpRequest;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.HttpProtocolError;
import org.dmfs.httpclient.exceptions.HttpRequestException;


/**
 * Sends {@link HttpRequest}s and returns their results.
 */
public interface HttpRequestExecutor
{
    /**
     * Sends the request to the given URI and returns what the request's response handler makes of the response.
     *
     * @throws HttpProtocolError
     *             if the request has no handler for the response.
     * @throws ProtocolException
     *             if the response handler rejects the response.
     * @throws HttpRequestException
     *             if the request could not be sent or the response not be read.
     */
    public <T> T execute(URI uri, HttpRequest<T> request, ExecutionPolicy policy) throws HttpProtocolError, ProtocolException, HttpRequestException;
}
