/*
 * Decorates a request so its body is written into memory first and sent with a known length, and
 * so the response body is read fully into a byte array before the wrapped handler sees it. Method
 * and headers pass straight through. The handler gets a response view whose entity returns a fresh
 * stream over the same bytes on each call, so the body can be read more than once and after the
 * real stream was closed.
 */
package org.dmfs.http.entities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * Decorates a request so that its body is sent from memory with a known length and its response body is read into memory before the request's
 * handler gets it. The result of the handler can then read the body after the connection was released, like a
 * {@link org.dmfs.webdav.MultiStatusResponse} does.
 * 
 * @param <T>
 *            The type of the result.
 */
public final class BufferedEntity<T> implements HttpRequest<T>
{
    private final HttpRequest<T> mRequest;
    /**
     * Initial capacity of both the request and the response buffer; ByteArrayOutputStream grows
     * beyond it, so it only tunes allocation, and a negative value makes the buffer constructor
     * throw.
     */
    private final int mBufferSize;


    /**
     * @param request
     *            The request to decorate.
     * @param bufferSize
     *            The initial size of the buffer in bytes.
     */
    public BufferedEntity(HttpRequest<T> request, int bufferSize)
    {
        mRequest = request;
        mBufferSize = bufferSize;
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


    /**
     * Returns the request entity written into a buffer, so it is sent with a Content-Length.
     */
    @Override
    public HttpRequestEntity requestEntity()
    {
        final HttpRequestEntity entity = mRequest.requestEntity();
        if (entity == null)
        {
            return null;
        }
        // The body is written again every time requestEntity is called, into a new buffer.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(mBufferSize);
        try
        {
            entity.writeContent(buffer);
        }
        catch (IOException e)
        {
            // The IOException is wrapped unchecked because requestEntity declares no checked
            // exception.
            throw new IllegalStateException("can't write request entity", e);
        }
        return new HttpRequestEntity()
        {
            @Override
            public MediaType contentType()
            {
                return entity.contentType();
            }


            @Override
            public long contentLength()
            {
                // The length of what was buffered, e.g. a body of 300 bytes gives 300.
                return buffer.size();
            }


            @Override
            public void writeContent(OutputStream out) throws IOException
            {
                // writeTo leaves the buffer intact, so the same bytes can be written any number of
                // times.
                buffer.writeTo(out);
            }
        };
    }


    @Override
    public HttpResponseHandler<T> responseHandler(HttpResponse response) throws ProtocolException
    {
        final HttpResponseHandler<T> handler = mRequest.responseHandler(response);
        // A null handler means the request doesn't handle this response, so null is passed on
        // unwrapped and the caller's fallback applies.
        if (handler == null)
        {
            return null;
        }
        return new HttpResponseHandler<T>()
        {
            @Override
            public T handleResponse(final HttpResponse response) throws IOException, ProtocolException
            {
                final HttpResponseEntity entity = response.responseEntity();
                // Without a body there is nothing to buffer, so the original response is passed
                // on.
                if (entity == null)
                {
                    return handler.handleResponse(response);
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(mBufferSize);
                InputStream in = entity.contentStream();
                try
                {
                    byte[] chunk = new byte[8192];
                    // Reads in 8 KiB chunks until -1; e.g. a 20000 byte body takes reads of up to
                    // 8192, 8192 and 3616 bytes, then -1.
                    for (int read = in.read(chunk); read >= 0; read = in.read(chunk))
                    {
                        buffer.write(chunk, 0, read);
                    }
                }
                finally
                {
                    // The stream is closed even if reading fails, and before the handler runs, so
                    // the handler only ever reads the copy.
                    in.close();
                }
                // One array shared by every stream the view hands out.
                final byte[] body = buffer.toByteArray();
                return handler.handleResponse(new HttpResponse()
                {
                    @Override
                    public int status()
                    {
                        return response.status();
                    }


                    @Override
                    public String header(String name)
                    {
                        return response.header(name);
                    }


                    @Override
                    public HttpResponseEntity responseEntity()
                    {
                        return new HttpResponseEntity()
                        {
                            @Override
                            public MediaType contentType()
                            {
                                // The content type still comes from the original entity, so its
                                // charset parameter stays available to the handler.
                                return entity.contentType();
                            }


                            @Override
                            public InputStream contentStream()
                            {
                                return new ByteArrayInputStream(body);
                            }
                        };
                    }


                    @Override
                    public URI requestUri()
                    {
                        return response.requestUri();
                    }
                });
            }
        };
    }
}
