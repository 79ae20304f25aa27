package org.dmfs.android.davpush.client;

import java.net.URI;
import java.util.Map;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.Recyclable;

/**
 * A push transport consists of a URI and optional additional data that gets passed to the client. Additional data are always key-value pairs where the key is
 * encoded with {@link Encoding}. {@link Transport} provides a convenience method to retrieve one of the additional data.
 * 
 */
public class Transport implements Recyclable
{
    /**
     * Fills a Transport from its transport-uri, transport-data and refresh-interval children. Any
     * other child is ignored.
     */
    public static final ObjectBuilder<Transport> PROPERTY = new AbstractObjectBuilder<Transport>()
    {

        @SuppressWarnings("unchecked")
        @Override
        public <V> Transport updateChild(Encoding<Transport> property, Transport value, Encoding<V> childProperty, V childValue,
            ParserContext context)
        {
            if (childProperty == PushProperties.transportUri)
            {
                value.uri = (URI) childValue;
            }
            else if (childProperty == PushProperties.transportData)
            {
                value.transportData = (Map<Encoding<?>, Object>) childValue;
            }
            else if (childProperty == PushProperties.refreshInterval)
            {
                // Stored in seconds; see getRefreshIntervalMillis.
                value.refreshInterval = (Integer) childValue;
            }
            return value;
        }


        @Override
        public Transport get(Encoding<Transport> property, Transport existing, ParserContext context)
        {
            if (existing != null)
            {
                // A reused instance is reset first, so values from the previously parsed transport
                // don't carry over.
                existing.recycle();
                return existing;
            }
            else
            {
                return new Transport();
            }
        }
    };

    /**
     * The default push transport uri, standing for any transport.
     */
    public static final URI defaultUri = URI.create("http://dmfs.org/any-transport");

    /**
     * Return any additional data that matches the Encoding.
     * 
     * @param key
     *            The encoding of the parameter.
     * @return data, which is usually a String or a Long. null if no data that matches <code>key</code> could be found.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Encoding<T> key)
    {
        if (transportData == null)
        {
            return null;
        }
        // Unchecked cast: asking with an Encoding whose type doesn't match the stored value throws
        // ClassCastException at the caller's assignment.
        return (T) transportData.get(key);
    }

    /**
     * The transport URI of this transport.
     */
    private URI uri = defaultUri;

    private Map<Encoding<?>, Object> transportData;

    /**
     * 60 * 60 * 24 * 14 = 1209600 seconds.
     */
    private int refreshInterval = 60 * 60 * 24 * 14 /* 2 weeks */;


    /**
     * The URI of this transport.
     * 
     * @return The URI of this transport.
     */
    public URI getUri()
    {
        return uri;
    }

    public int getRefreshIntervalMillis()
    {
        // The result is an int, so values above 2147483 seconds are capped at Integer.MAX_VALUE. For example, 1209600
        // s gives 1209600000 ms.
        return (int) Math.min(refreshInterval * 1000L, Integer.MAX_VALUE); // stored as seconds, but we need millis
    }

    @Override
    public void recycle()
    {
        // clear object
        uri = defaultUri;
        refreshInterval = 60 * 60 * 24 * 14 /* 2 weeks */;
        if (transportData != null)
        {
            transportData.clear();
        }
    }
}
