/*
 * Decorates a request so the response handler reads the body through a counting stream that throws
 * an IOException once more than the given number of bytes has been read. Method, headers and
 * request body pass through unchanged. The decorated handler gets a LimitedResponse, which serves
 * as its own entity and wraps the real body stream anew on each call to contentStream.
 */
package org.dmfs.httpclient.requests;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseEntity;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.MediaType;
import org.dmfs.http.exceptions.ProtocolException;


/**
 * An {@link HttpRequest} decorator that fails with an {@link IOException} when the response body grows beyond a given number of bytes.
 *
 * @param <T>
 *            The type of the result.
 */
public final class SizeLimitedRequest<T> implements HttpRequest<T>
{
    private final HttpRequest<T> mDelegate;
    /**
     * The limit is inclusive: exactly mMaxBytes bytes may be read, one more throws.
     */
    private final int mMaxBytes;


    public SizeLimitedRequest(HttpRequest<T> delegate, int maxBytes)
    {
        mDelegate = delegate;
        mMaxBytes = maxBytes;
    }


    @Override
    public HttpMethod method()
    {
        return mDelegate.method();
    }


    @Override
    public void updateHeaders(HttpRequestHeaders headers)
    {
        mDelegate.updateHeaders(headers);
    }


    @Override
    public HttpRequestEntity requestEntity()
    {
        return mDelegate.requestEntity();
    }


    @Override
    public HttpResponseHandler<T> responseHandler(HttpResponse response) throws ProtocolException
    {
        final HttpResponseHandler<T> handler = mDelegate.responseHandler(response);
        // Without a handler nothing is wrapped; null is returned so the caller's fallback applies.
        if (handler == null)
        {
            return null;
        }
        return new HttpResponseHandler<T>()
        {
            @Override
            public T handleResponse(HttpResponse response) throws IOException, ProtocolException
            {
                return handler.handleResponse(new LimitedResponse(response));
            }
        };
    }


    private final class LimitedResponse implements HttpResponse, HttpResponseEntity
    {
        private final HttpResponse mResponse;


        LimitedResponse(HttpResponse response)
        {
            mResponse = response;
        }


        @Override
        public int status()
        {
            return mResponse.status();
        }


        @Override
        public String header(String name)
        {
            return mResponse.header(name);
        }


        @Override
        public HttpResponseEntity responseEntity()
        {
            // Returns itself as the entity only when the real response has one, so handlers still
            // see null for a response without a body.
            return mResponse.responseEntity() == null ? null : this;
        }


        @Override
        public URI requestUri()
        {
            return mResponse.requestUri();
        }


        @Override
        public MediaType contentType()
        {
            return mResponse.responseEntity().contentType();
        }


        @Override
        public InputStream contentStream() throws IOException
        {
            InputStream in = mResponse.responseEntity().contentStream();
            // The counter lives in each new stream, so every call to contentStream counts from
            // zero.
            return in == null ? null : new FilterInputStream(in)
            {
                private long mCount;


                @Override
                public int read() throws IOException
                {
                    int result = super.read();
                    // The -1 at end of stream adds nothing, so reading past the end doesn't move
                    // the count.
                    count(result < 0 ? 0 : 1);
                    return result;
                }


                @Override
                public int read(byte[] b, int off, int len) throws IOException
                {
                    // FilterInputStream.read(byte[]) forwards to this method, so reads into a
                    // whole array are counted too.
                    int result = super.read(b, off, len);
                    count(result < 0 ? 0 : result);
                    return result;
                }


                private void count(int n) throws IOException
                {
                    mCount += n;
                    // Checked after the bytes are already in the caller's buffer; e.g. with a
                    // limit of 100 and two reads of 60, the second read fills b but then throws,
                    // as the count is 120.
                    if (mCount > mMaxBytes)
                    {
                        throw new IOException("response exceeds " + mMaxBytes + " bytes");
                    }
                }
            };
        }
    }
}
