/*
 * Follows HTTP redirects around a delegate c_2. Each round sends the current request wrapped in
 * Redirecting. For a redirect status with a Location header, its response handler returns a
 * Redirect instead of the caller's result. The loop resolves that location against the current URI
 * and sends again, until a result that is not a redirect arrives. It throws an HttpProtocolError
 * once the a_2 policy refuses another redirect. After a 303, the request stays a bodyless GET for
 * all later rounds.
 */
package org.dmfs.g.f.d;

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
import org.dmfs.httpclient.exceptions.HttpProtocolError;


/**
 * Follows redirects (301, 302, 303, 307, 308 with a Location) as far as the policy allows. A 303 is followed with GET.
 */
public final class b_2 implements c_2
{
    private final c_2 mDelegate;
    private final org.dmfs.g.f.d.a.a_2 mPolicy;


    public b_2(c_2 delegate, org.dmfs.g.f.d.a.a_2 policy)
    {
        mDelegate = delegate;
        mPolicy = policy;
    }


    @Override
    @SuppressWarnings("unchecked")
    public <T> T a(URI uri, final HttpRequest<T> request) throws IOException, ProtocolException
    {
        HttpRequest<?> current = request;
        for (int redirects = 0;; ++redirects)
        {
            // Redirecting is typed HttpRequest<Object>, so the result is either a Redirect or the
            // result of the wrapped request's own handler.
            Object result = mDelegate.a(uri, new Redirecting(current));
            if (!(result instanceof Redirect))
            {
                // The unchecked cast holds because any result that is not a Redirect came from the
                // handler of request or of its Get wrapper, both typed T.
                return (T) result;
            }
            Redirect redirect = (Redirect) result;
            // redirects counts the redirects already followed. With a_2(5), five redirects are
            // followed and the sixth throws.
            if (!mPolicy.a(redirects))
            {
                throw new HttpProtocolError(redirect.mStatus, "too many redirects at " + uri);
            }
            // Resolves against the URI just requested, so a relative Location stays correct along
            // a chain of redirects.
            uri = uri.resolve(redirect.mLocation);
            if (redirect.mStatus == 303)
            {
                // Wraps the original request, because current may already be a Get.
                current = new Get<T>(request);
            }
        }
    }


    private final static class Redirect
    {
        final int mStatus;
        final URI mLocation;


        Redirect(int status, URI location)
        {
            mStatus = status;
            mLocation = location;
        }
    }


    /**
     * Answers redirects with their location, everything else as the request does.
     */
    private final static class Redirecting implements HttpRequest<Object>
    {
        private final HttpRequest<?> mRequest;


        Redirecting(HttpRequest<?> request)
        {
            mRequest = request;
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
            int status = response.status();
            final String location = response.header("Location");
            // A redirect status without a Location falls through to the request's own handler, as
            // does every other status.
            if (location != null && (status == 301 || status == 302 || status == 303 || status == 307 || status == 308))
            {
                // Ignores the response body and keeps only status and location. URI.create throws
                // IllegalArgumentException for a malformed Location.
                return r -> new Redirect(status, URI.create(location));
            }
            return (HttpResponseHandler<Object>) mRequest.responseHandler(response);
        }
    }


    /**
     * The request sent as GET without a body, for 303 See Other.
     */
    private final static class Get<T> implements HttpRequest<T>
    {
        private final HttpRequest<T> mRequest;


        Get(HttpRequest<T> request)
        {
            mRequest = request;
        }


        @Override
        public HttpMethod method()
        {
            return HttpMethod.GET;
        }


        @Override
        public void updateHeaders(HttpRequestHeaders headers)
        {
            mRequest.updateHeaders(headers);
        }


        @Override
        public HttpRequestEntity requestEntity()
        {
            // Dropping the body means a POST body is not sent again to the 303 target.
            return null;
        }


        @Override
        public HttpResponseHandler<T> responseHandler(HttpResponse response) throws ProtocolException
        {
            return mRequest.responseHandler(response);
        }
    }
}
