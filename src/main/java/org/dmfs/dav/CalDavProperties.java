/*
 * Defines the keys for the CalDAV managed-attachments properties and features, all in the
 * "urn:ietf:params:xml:ns:caldav" namespace. Each property key is an Encoding that pairs a
 * qualified element name with a converter to the value's Java type: a URI for the server URL,
 * using the SERVER_URL format, and Integer for the size and count limits. The constants are
 * private, and callers reach them through the public nested interfaces, for example as
 * AttachmentProperties.MAX_SIZE. Feature keys are plain QualifiedNames with no converter, since
 * only the presence of the name is tested.
 */
package org.dmfs.dav;

import java.net.URI;

import org.dmfs.dav.uri.UriFormats;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.converters.Converters;
import org.dmfs.xml.converters.UriConverter;

/**
 * Container class for our CalDav properties.
 *
 */
public class CalDavProperties {
    /**
     * The "managed-attachments-server-URL" property.
     */
    private final static Encoding<URI> MANAGED_ATTACHMENTS_SERVER_URL = Encoding.create(
            QualifiedName.get("urn:ietf:params:xml:ns:caldav", "managed-attachments-server-URL"), new UriConverter(UriFormats.SERVER_URL));

    /**
     * The "max-attachment-size" property.
     */
    private final static Encoding<Integer> MAX_ATTACHMENT_SIZE = Encoding.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "max-attachment-size"), Converters.INTEGER);

    /**
     * The "max-attachments-per-resource" property.
     */
    private final static Encoding<Integer> MAX_ATTACHMENTS_PER_RESOURCE = Encoding.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "max-attachments-per-resource"),
            Converters.INTEGER);


    /**
     * Properties of the CalDav managed attachments property.
     */
    public interface AttachmentProperties {
        /**
         * The "managed-attachments-server-URL" property.
         */
        Encoding<URI> SERVER_URL = MANAGED_ATTACHMENTS_SERVER_URL;

        /**
         * The "max-attachment-size" property.
         */
        Encoding<Integer> MAX_SIZE = MAX_ATTACHMENT_SIZE;

        /**
         * The "max-attachments-per-resource" property, read as an Integer through the same
         * converter as MAX_SIZE.
         */
        Encoding<Integer> MAX_COUNT = MAX_ATTACHMENTS_PER_RESOURCE;
    }


    /**
     * Feature names have no value to convert, so they are bare QualifiedNames rather than
     * Encodings.
     */
    public interface AttachmentFeatures {

        /**
         * The "calendar-managed-attachments" feature.
         */
        QualifiedName CALENDAR_MANAGED_ATTACHMENTS = QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-managed-attachments");

        /**
         * The "calendar-managed-attachments-no-recurrence" feature.
         */
        QualifiedName CALENDAR_MANAGED_ATTACHMENTS_NO_RECURRENCE = QualifiedName.get("urn:ietf:params:xml:ns:caldav", "calendar-managed-attachments-no-recurrence");

    }

}
