package org.dmfs.apachehttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseEntity;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.MediaType;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.httpclient.ExecutionPolicy;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.HttpProtocolError;
import org.dmfs.httpclient.exceptions.HttpRequestException;

import android.util.Log;


/**
 * An {@link HttpRequestExecutor} on Apache HttpClient. Build it with {@link ApacheExecutorBuilder}.
 */
public final class ApacheExecutor implements HttpRequestExecutor
{
    private final static String TAG = "ApacheExecutor";

    private final AbstractHttpClient mClient;
    private final boolean mLogging;
    private boolean mFollowRedirects = true;


    public ApacheExecutor(AbstractHttpClient client, boolean logging)
    {
        mClient = client;
        mLogging = logging;
    }


    /**
     * Sets whether redirects are followed.
     */
    public void setFollowRedirects(boolean followRedirects)
    {
        mFollowRedirects = followRedirects;
    }


    /**
     * The underlying client, an {@link AbstractHttpClient}.
     */
    public HttpClient getHttpClient()
    {
        return mClient;
    }


    @Override
    public <T> T execute(final URI uri, HttpRequest<T> request, ExecutionPolicy policy) throws HttpProtocolError, ProtocolException, HttpRequestException
    {
        final String verb = request.method().verb;
        final HttpEntityEnclosingRequestBase apacheRequest = new HttpEntityEnclosingRequestBase()
        {
            @Override
            public String getMethod()
            {
                return verb;
            }
        };
        apacheRequest.setURI(uri);
        apacheRequest.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, mFollowRedirects);
        apacheRequest.getParams().setIntParameter(ClientPNames.MAX_REDIRECTS, policy.maxRedirects());
        request.updateHeaders(new HttpRequestHeaders()
        {
            @Override
            public void setHeader(String name, String value)
            {
                apacheRequest.setHeader(name, value);
            }
        });
        HttpRequestEntity entity = request.requestEntity();
        if (entity != null)
        {
            apacheRequest.setEntity(new RequestEntity(entity));
        }

        final org.apache.http.HttpResponse apacheResponse;
        try
        {
            apacheResponse = mClient.execute(apacheRequest);
        }
        catch (ClientProtocolException e)
        {
            throw new HttpRequestException("can't send " + verb + " to " + uri, e);
        }
        catch (IOException e)
        {
            throw new HttpRequestException("can't send " + verb + " to " + uri, e);
        }

        HttpEntity apacheEntity = apacheResponse.getEntity();
        try
        {
            HttpResponse response = new Response(apacheResponse, uri);
            if (mLogging)
            {
                Log.v(TAG, verb + " " + uri + ": " + response.status());
            }
            HttpResponseHandler<T> handler = request.responseHandler(response);
            if (handler == null)
            {
                throw new HttpProtocolError(response.status(), "unexpected response to " + verb + " " + uri + ": " + apacheResponse.getStatusLine());
            }
            return handler.handleResponse(response);
        }
        catch (IOException e)
        {
            throw new HttpRequestException("can't read response of " + verb + " " + uri, e);
        }
        finally
        {
            try
            {
                org.apache.http.util.EntityUtils.consume(apacheEntity);
            }
            catch (IOException e)
            {
                // the connection is not reused then
            }
        }
    }


    /**
     * An {@link HttpEntity} writing an {@link HttpRequestEntity}.
     */
    private final static class RequestEntity extends AbstractHttpEntity
    {
        private final HttpRequestEntity mEntity;


        RequestEntity(HttpRequestEntity entity)
        {
            mEntity = entity;
            MediaType contentType = entity.contentType();
            if (contentType != null)
            {
                setContentType(contentType.toString());
            }
        }


        @Override
        public boolean isRepeatable()
        {
            // the content is written anew each time
            return true;
        }


        @Override
        public long getContentLength()
        {
            return mEntity.contentLength();
        }


        @Override
        public InputStream getContent()
        {
            throw new UnsupportedOperationException("request entities are written, not read");
        }


        @Override
        public void writeTo(OutputStream out) throws IOException
        {
            mEntity.writeContent(out);
            out.flush();
        }


        @Override
        public boolean isStreaming()
        {
            return false;
        }
    }


    /**
     * An {@link HttpResponse} on an Apache response.
     */
    private final static class Response implements HttpResponse
    {
        private final org.apache.http.HttpResponse mResponse;
        private final URI mUri;


        Response(org.apache.http.HttpResponse response, URI uri)
        {
            mResponse = response;
            mUri = uri;
        }


        @Override
        public int status()
        {
            return mResponse.getStatusLine().getStatusCode();
        }


        @Override
        public String header(String name)
        {
            Header header = mResponse.getFirstHeader(name);
            return header == null ? null : header.getValue();
        }


        @Override
        public HttpResponseEntity responseEntity()
        {
            final HttpEntity entity = mResponse.getEntity();
            if (entity == null)
            {
                return null;
            }
            return new HttpResponseEntity()
            {
                @Override
                public MediaType contentType()
                {
                    Header contentType = entity.getContentType();
                    return contentType == null ? null : MediaType.parse(contentType.getValue());
                }


                @Override
                public InputStream contentStream() throws IOException
                {
                    return entity.getContent();
                }
            };
        }


        @Override
        public URI requestUri()
        {
            return mUri;
        }
    }
}
