package org.dmfs.http;

import org.dmfs.http.exceptions.NotFoundException;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.http.exceptions.RequestException;
import org.dmfs.http.exceptions.ServerErrorException;
import org.dmfs.http.exceptions.UnauthorizedException;


/**
 * Handlers for the responses a request has no handler of its own for.
 */
public final class ResponseParsers
{
    private final static HttpResponseHandler<Object> DEFAULT = new HttpResponseHandler<Object>()
    {
        @Override
        public Object handleResponse(HttpResponse response) throws ProtocolException
        {
            int status = response.status();
            String message = "unexpected status " + status + " from " + response.requestUri();
            if (status == 401)
            {
                throw new UnauthorizedException(message);
            }
            if (status == 404)
            {
                throw new NotFoundException(message);
            }
            if (status >= 500)
            {
                throw new ServerErrorException(status, message);
            }
            throw new RequestException(message);
        }
    };


    /**
     * Returns a handler that turns the status of a response into the matching exception.
     */
    @SuppressWarnings("unchecked")
    public static <T> HttpResponseHandler<T> defaultParser()
    {
        return (HttpResponseHandler<T>) DEFAULT;
    }


    private ResponseParsers()
    {
    }
}
