/*
 * Wraps each request passed to a in a forwarding request whose headers also get a User-Agent of
 * the form product/version, taken from the t token's toString, then hands it with the same URI to
 * the delegate's a. Method, body and response handling pass straight through to the wrapped
 * request.
 */
package org.dmfs.g.f.e;

import java.io.IOException;
import java.net.URI;

import org.dmfs.g.a.c_2;
import org.dmfs.g.n.t;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.ProtocolException;


/**
 * Sends each request with the given product token as its User-Agent.
 */
public final class a_2 implements c_2
{
    private final c_2 mDelegate;
    private final t mProduct;


    public a_2(c_2 delegate, t product)
    {
        mDelegate = delegate;
        mProduct = product;
    }


    @Override
    public <T> T a(URI uri, final HttpRequest<T> request) throws IOException, ProtocolException
    {
        // A new wrapper is built on each call; it captures the caller's request and reads mProduct
        // whenever headers are updated.
        return mDelegate.a(uri, new HttpRequest<T>()
        {
            @Override
            public HttpMethod method()
            {
                return request.method();
            }


            @Override
            public void updateHeaders(HttpRequestHeaders headers)
            {
                request.updateHeaders(headers);
                // Set after the wrapped request's own headers, so it replaces any User-Agent that
                // request chose.
                headers.setHeader("User-Agent", mProduct.toString());
            }


            @Override
            public HttpRequestEntity requestEntity()
            {
                return request.requestEntity();
            }


            @Override
            public HttpResponseHandler<T> responseHandler(HttpResponse response) throws ProtocolException
            {
                return request.responseHandler(response);
            }
        });
    }
}
