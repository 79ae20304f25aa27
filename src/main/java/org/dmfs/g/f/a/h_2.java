package org.dmfs.g.f.a;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpStatus;
import org.dmfs.g.a.c_2;
import org.dmfs.http.EntityUtils;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.ProtocolException;


/**
 * Sends a request again with credentials when the server answers 401. A second 401 goes to the request's own handler.
 */
public final class h_2 implements c_2
{
    private final static Object UNAUTHORIZED = new Object();

    private final c_2 mDelegate;
    private final d_2 mAuthenticator;


    public h_2(c_2 delegate, d_2 authenticator)
    {
        mDelegate = delegate;
        mAuthenticator = authenticator;
    }


    @Override
    @SuppressWarnings("unchecked")
    public <T> T a(final URI uri, HttpRequest<T> request) throws IOException, ProtocolException
    {
        final String authorization = mAuthenticator.a(() -> uri);
        if (authorization == null)
        {
            return mDelegate.a(uri, request);
        }
        Object result = mDelegate.a(uri, new Authenticated<T>(request, null));
        if (result != UNAUTHORIZED)
        {
            return (T) result;
        }
        return (T) mDelegate.a(uri, new Authenticated<T>(request, authorization));
    }


    /**
     * The request, with the given Authorization; without one a 401 is answered with {@link #UNAUTHORIZED}.
     */
    private final static class Authenticated<T> implements HttpRequest<Object>
    {
        private final HttpRequest<T> mRequest;
        private final String mAuthorization;


        Authenticated(HttpRequest<T> request, String authorization)
        {
            mRequest = request;
            mAuthorization = authorization;
        }


        @Override
        public HttpMethod method()
        {
            return mRequest.method();
        }


        @Override
        public void updateHeaders(HttpRequestHeaders headers)
        {
            mRequest.updateHeaders(headers);
            if (mAuthorization != null)
            {
                headers.setHeader("Authorization", mAuthorization);
            }
        }


        @Override
        public HttpRequestEntity requestEntity()
        {
            return mRequest.requestEntity();
        }


        @Override
        @SuppressWarnings("unchecked")
        public HttpResponseHandler<Object> responseHandler(HttpResponse response) throws ProtocolException
        {
            if (mAuthorization == null && response.status() == HttpStatus.SC_UNAUTHORIZED)
            {
                return r -> {
                    EntityUtils.consume(r.responseEntity());
                    return UNAUTHORIZED;
                };
            }
            return (HttpResponseHandler<Object>) mRequest.responseHandler(response);
        }
    }
}
