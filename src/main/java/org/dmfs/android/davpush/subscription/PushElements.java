/*
 * Registers the dav-push elements used to write a subscribe request and read a subscription error,
 * all within the single XmlContext held in namespace rather than globally. On the request side,
 * subscribe contains topic, selected-transport and expires. On the response side,
 * subscription-error contains invalid-topics, which contains topic. SubscribeRequestBody
 * serializes with this context and SubscribeResponseParser parses with it.
 */
package org.dmfs.android.davpush.subscription;

import java.net.URI;
import java.util.Set;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.SetObjectBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xml.builder.UriObjectBuilder;
import org.dmfs.xml.parser.ParserContext;

public class PushElements
{
    /**
     * Every encoding below shares this context, and the request body and response parser pass it
     * to SerializerContext and XmlObjectPull.useContext.
     */
    public final static XmlContext namespace = new XmlContext();

    final static Encoding<String> clientData = Encoding.registerWithContext(QualifiedName.get(
        "urn:ietf:params:xml:ns:dav-push", "client-data"), StringObjectBuilder.INSTANCE, namespace);

    final static Encoding<String> expires = Encoding.registerWithContext(QualifiedName.get(
        "urn:ietf:params:xml:ns:dav-push", "expires"), StringObjectBuilder.INSTANCE, namespace);

    final static Encoding<String> topic = Encoding.registerWithContext(QualifiedName.get(
        "urn:ietf:params:xml:ns:dav-push", "topic"), StringObjectBuilder.INSTANCE, namespace);

    final static Encoding<URI> transportUri = Encoding.registerWithContext(QualifiedName.get(
        "urn:ietf:params:xml:ns:dav-push", "transport-uri"), UriObjectBuilder.INSTANCE, namespace);

    /**
     * Each topic child goes into a Set, so a repeated topic name appears once.
     */
    final static Encoding<Set<String>> invalidTopics = Encoding.registerWithContext(QualifiedName.get(
        "urn:ietf:params:xml:ns:dav-push", "invalid-topics"),
        new SetObjectBuilder(topic), namespace);

    final static Encoding<SelectedTransport> selectedTransport = Encoding.registerWithContext(QualifiedName.get(
        "urn:ietf:params:xml:ns:dav-push", "selected-transport"),
        SelectedTransport.PROPERTY, namespace);


    public static final Encoding<SubscribeRequest> subscribe = Encoding.registerWithContext(QualifiedName.get(
        "urn:ietf:params:xml:ns:dav-push", "subscribe"), SubscribeRequest.PROPERTY, namespace);

    /**
     * The subscription-error, collecting all invalid topics.
     */
    public static final Encoding<Set<String>> subscriptionError = Encoding.registerWithContext(
        QualifiedName.get("urn:ietf:params:xml:ns:dav-push", "subscription-error"),
        new AbstractObjectBuilder<Set<String>>()
        {

            @Override
            public <V> Set<String> updateChild(Encoding<Set<String>> property, Set<String> value, Encoding<V> childProperty,
                V childValue, ParserContext context)
            {
                // Merges every invalid-topics child into one set: the first child's set becomes
                // the result, later ones are added to it and then handed back to the context for
                // reuse. Example: children {a} and {b, c} give {a}, then {a, b, c}. Any other
                // child leaves the value unchanged.
                if (childProperty == invalidTopics)
                {
                    @SuppressWarnings("unchecked")
                    Set<String> invalid = (Set<String>) childValue;
                    if (value == null)
                    {
                        return invalid;
                    }
                    value.addAll(invalid);
                    context.recycle(invalidTopics, invalid);
                }
                return value;
            }

        }, namespace);

}
