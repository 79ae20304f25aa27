/*
 * Decorates a c_2 so that each request carries credentials. The Authenticator is asked for an
 * Authorization value for the target URI. If it returns one, the request is wrapped in
 * Authenticated, which passes on method, body and response handler unchanged and adds only the
 * header. If it returns null, the request is sent unchanged. Because the header is chosen per URI,
 * a redirect to another host can get other credentials or none, when this sits below a
 * redirect-following c_2.
 */
package org.dmfs.g.f.a;

import java.io.IOException;
import java.net.URI;

import org.dmfs.g.a.c_2;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.ProtocolException;


/**
 * Sends each request with the Authorization that the authenticator gives for its URL, if any, so that a single request tells whether the server
 * takes the credentials.
 */
public final class AuthenticatingExecutor implements c_2
{
    private final c_2 mDelegate;
    private final Authenticator mAuthenticator;


    public AuthenticatingExecutor(c_2 delegate, Authenticator authenticator)
    {
        mDelegate = delegate;
        mAuthenticator = authenticator;
    }


    @Override
    public <T> T a(final URI uri, HttpRequest<T> request) throws IOException, ProtocolException
    {
        // The lambda serves as the RequestToAuthenticate, so the authenticator only ever sees the
        // target URI.
        final String authorization = mAuthenticator.a(() -> uri);
        return mDelegate.a(uri, authorization == null ? request : new Authenticated<T>(request, authorization));
    }


    /**
     * The request with the given Authorization.
     */
    private final static class Authenticated<T> implements HttpRequest<T>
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
            // Set after the wrapped request's own headers, so the Authorization value is the last
            // one written.
            headers.setHeader("Authorization", mAuthorization);
        }


        @Override
        public HttpRequestEntity requestEntity()
        {
            return mRequest.requestEntity();
        }


        @Override
        public HttpResponseHandler<T> responseHandler(HttpResponse response) throws ProtocolException
        {
            return mRequest.responseHandler(response);
        }
    }
}
