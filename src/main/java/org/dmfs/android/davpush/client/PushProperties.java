/*
 * Registers the DAV push XML elements a client reads from server properties, each as an Encoding
 * that pairs a dav-push qualified name with a builder that turns the element into a Java value.
 * ServerProperties holds the encodings callers look up. The package-private encodings describe the
 * children of a transport element, and Transport.PROPERTY matches them by identity to fill a
 * Transport. Parsing supported-transport-set therefore yields Transport objects collected in a
 * map.
 */
package org.dmfs.android.davpush.client;

import java.net.URI;
import java.util.Map;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ChildObjectBuilder;
import org.dmfs.xml.builder.ElementMapObjectBuilder;
import org.dmfs.xml.builder.IntegerObjectBuilder;
import org.dmfs.xml.builder.MapObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xml.builder.UriObjectBuilder;

/**
 * Well-known push properties.
 * 
 */
public final class PushProperties
{
    public final static class ServerProperties
    {
        /**
         * The subscribe-URL as contained in the push-subscribe-url property.
         */
        public final static Encoding<URI> subscribeUrl = Encoding.register(
            QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "subscribe-URL"), new ChildObjectBuilder(DavElements.href));

        /**
         * The topic property.
         */
        public final static Encoding<String> topic = Encoding.register(QualifiedName.get(
            "urn:ietf:params:xml:ns:dav-push", "topic"), StringObjectBuilder.INSTANCE);

        /**
         * A map of all supported transports by their URI.
         */
        public final static Encoding<Map<URI, Transport>> supportedTransportSet = Encoding.register(QualifiedName.get(
            "urn:ietf:params:xml:ns:dav-push", "supported-transport-set"), new MapObjectBuilder<URI, Transport>(
            new MapObjectBuilder.KeyExtractor<URI, Transport>() {

                // Keys each parsed Transport by its URI, so a transport without a transport-uri
                // child is stored under Transport.defaultUri.
                @Override
                public URI extractKey(Encoding<Transport> property, Transport v)
                {
                    return v.getUri();
                }
            }, transport));

    }

    /**
     * ServerProperties.supportedTransportSet reads this field, so initializing ServerProperties
     * also initializes this outer class and its registrations.
     */
    final static Encoding<Transport> transport = Encoding.register(
        QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "transport"), Transport.PROPERTY);

    final static Encoding<URI> transportUri = Encoding.register(
        QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "transport-uri"), UriObjectBuilder.INSTANCE);

    final static Encoding<Integer> refreshInterval = Encoding.register(QualifiedName.get(
        "urn:ietf:params:xml:ns:dav-push", "refresh-interval"), IntegerObjectBuilder.INSTANCE);

    /**
     * Transport keeps this map as is, and Transport.get(Encoding) looks values up by the child
     * element's Encoding.
     */
    final static Encoding<Map<Encoding<?>, Object>> transportData = Encoding.register(QualifiedName.get(
        "urn:ietf:params:xml:ns:dav-push", "transport-data"), new ElementMapObjectBuilder(10));

}
