/*
 * An immutable pair of a transport URI and client data, written as the selected-transport element
 * of a subscribe request.
 */
package org.dmfs.android.davpush.subscription;

import java.net.URI;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

public class SelectedTransport
{
    public final static ObjectBuilder<SelectedTransport> PROPERTY = new AbstractObjectBuilder<SelectedTransport>()
    {
        @Override
        public void writeChildren(Encoding<SelectedTransport> property, SelectedTransport value, XmlObjectSerializer.ChildWriter builder,
            SerializerContext context) throws SerializerException
        {
            // Writes transport-uri before client-data.
            builder.writeChild(PushElements.transportUri, value.uri, context);
            builder.writeChild(PushElements.clientData, value.clientData, context);
        }
    };

    /**
     * The constructor stores both fields without checks, so either may reach writeChild as null.
     */
    public final URI uri;
    public final String clientData;


    public SelectedTransport(URI uri, String clientData)
    {
        this.uri = uri;
        this.clientData = clientData;
    }
}
