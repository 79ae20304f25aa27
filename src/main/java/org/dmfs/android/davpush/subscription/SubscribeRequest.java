/*
 * Holds the topics, selected transport and expiry of one subscription, and writes them as the
 * children of the subscribe element when SubscribeRequestBody serializes it.
 */
package org.dmfs.android.davpush.subscription;

import java.util.Set;

import org.dmfs.android.davpush.Iso8601Formatter;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

public class SubscribeRequest
{
    static final ObjectBuilder<SubscribeRequest> PROPERTY = new AbstractObjectBuilder<SubscribeRequest>()
    {
        @Override
        public void writeChildren(Encoding<SubscribeRequest> property, SubscribeRequest value, XmlObjectSerializer.ChildWriter builder,
            SerializerContext context) throws SerializerException
        {
            // topic*
            if (value.topics != null)
            {
                // A null topic set writes no topic elements; otherwise there is one topic child
                // per entry, in the set's iteration order.
                for (String topic : value.topics)
                {
                    builder.writeChild(PushElements.topic, topic, context);
                }
            }

            // selected-transport
            builder.writeChild(PushElements.selectedTransport, value.transport, context);

            // expires
            String expires = Iso8601Formatter.format(value.expires);
            // Iso8601Formatter formats expires from the stored long, after the topics and the
            // transport, so the children always come out as topics, selected-transport, expires.
            builder.writeChild(PushElements.expires, expires, context);

        }
    };

    private Set<String> topics;

    private SelectedTransport transport;

    private long expires;


    public SubscribeRequest(SelectedTransport transport, Set<String> topics, long expires)
    {
        this.transport = transport;
        this.topics = topics;
        this.expires = expires;
    }
}
