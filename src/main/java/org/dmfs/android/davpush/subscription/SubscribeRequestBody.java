/*
 * Streams a SubscribeRequest as the XML body of an HTTP request: writeContent serializes it with
 * the subscribe encoding in the PushElements context, encoded in the charset of the declared utf-8
 * content type.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.OutputStream;

import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.MediaType;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

public class SubscribeRequestBody implements HttpRequestEntity
{
    /**
     * SubscriptionErrorHandler also checks a 403 response against this type.
     */
    static final MediaType CONTENT_TYPE = new MediaType("application/xml",
        MediaType.charsetParameter("utf-8"));

    private final SubscribeRequest request;


    public SubscribeRequestBody(SubscribeRequest request)
    {
        this.request = request;
    }


    @Override
    public MediaType contentType()
    {
        return CONTENT_TYPE;
    }


    @Override
    public void writeContent(OutputStream out) throws IOException
    {
        SerializerContext context;
        XmlObjectSerializer builder;
        try
        {
            context = new SerializerContext(PushElements.namespace);
            builder = new XmlObjectSerializer();
            // The output charset comes from CONTENT_TYPE, so the written bytes match the declared
            // content type.
            builder.setOutput(context, out, CONTENT_TYPE.charset());
            builder.serialize(context, PushElements.subscribe, request);
        }
        catch (IllegalArgumentException e)
        {
            // Serializer failures and illegal argument or state exceptions are rethrown as
            // IOException, the only checked exception writeContent declares, and the original is
            // kept as the cause.
            IOException ioException = new IOException("can serialize request");
            ioException.initCause(e);
            throw ioException;
        }
        catch (IllegalStateException e)
        {
            IOException ioException = new IOException("can serialize request");
            ioException.initCause(e);
            throw ioException;
        }
        catch (SerializerException e)
        {
            IOException ioException = new IOException("can serialize request");
            ioException.initCause(e);
            throw ioException;
        }
    }


    @Override
    public long contentLength()
    {
        // The XML is written straight to the stream, so no length is known beforehand and -1 is
        // returned.
        return -1;
    }

}
