package org.dmfs.g.k;

import org.apache.http.HttpStatus;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.httpclient.exceptions.HttpProtocolError;


/**
 * The handler for responses a request doesn't expect: it fails with an {@link UnauthorizedException} on 401 and an {@link HttpProtocolError}
 * otherwise.
 */
public final class a_2
{
    private a_2()
    {
    }


    public static <T> HttpResponseHandler<T> a()
    {
        return response -> {
            if (response.status() == HttpStatus.SC_UNAUTHORIZED)
            {
                throw new UnauthorizedException("authentication failed at " + response.requestUri());
            }
            throw new HttpProtocolError(response.status(), "unexpected status " + response.status() + " from " + response.requestUri());
        };
    }
}
