/*
 * Wraps one root value and its Encoding into an HTTP request body. The XML is serialized as UTF-8
 * application/xml straight into the output stream when the request is written. Any extra encodings
 * are registered with the serializer before the root value is written.
 */
package org.dmfs.webdav;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.MediaType;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.XmlObjectSerializer;

/**
 * An {@link HttpRequestEntity} for XML requests.
 * 
 * @param <T>
 *            The type of the {@link Encoding}.
 */
public class XmlRequestBody<T> implements HttpRequestEntity
{
    private final Encoding<T> property;
    private final T value;
    private final XmlContext xmlContext;
    private final Collection<Encoding<?>> extraProperties;


    public XmlRequestBody(XmlContext xmlContext, Encoding<T> rootProperty, T value)
    {
        property = rootProperty;
        this.value = value;
        this.xmlContext = xmlContext;
        // Null means there are no extra encodings, and writeContent then skips registration.
        this.extraProperties = null;
    }


    public XmlRequestBody(XmlContext xmlContext, Encoding<T> rootProperty, T value, Collection<Encoding<?>> extraProperties)
    {
        property = rootProperty;
        this.value = value;
        this.xmlContext = xmlContext;
        this.extraProperties = extraProperties;
    }


    @Override
    public MediaType contentType()
    {
        return ContentTypes.APPLICATION_XML;
    }


    /**
     * -1 because the XML is produced while writing, so its byte size is not known beforehand.
     */
    @Override
    public long contentLength()
    {
        // unknown
        return -1;
    }


    @Override
    public void writeContent(OutputStream out) throws IOException
    {
        try
        {
            SerializerContext ser = new SerializerContext(xmlContext);
            XmlObjectSerializer writer = new XmlObjectSerializer();
            // Extra encodings are registered first, before output is set or anything is
            // serialized.
            if (extraProperties != null)
            {
                for (Encoding<?> extra : extraProperties)
                {
                    writer.register(ser, extra);
                }
            }
            // The charset comes from APPLICATION_XML, which is declared with charset utf-8.
            writer.setOutput(ser, out, contentType().charset());
            writer.serialize(ser, property, value);
        }
        catch (Exception e)
        {
            // Any serialization failure, checked or unchecked, is rethrown as an IOException that
            // keeps the cause, as the method signature requires.
            throw new IOException("can not serialize to xml", e);
        }
    }
}
