/*
 * Registers the XML encodings used to read and write address books: a list element whose children
 * are address book elements, each handled by AddressBook.FACTORY and carrying a values element,
 * which in turn holds entry elements. While parsing, an entry's key attribute is put into the
 * parser context state, and its text or null child then builds a KeyValueEntry from that key. The
 * values builder copies each entry into the ContentValues it creates in get. Serializing walks the
 * same tree downward, writing each book and then each value pair as an entry.
 */
package org.dmfs.android.provider.addressbooks;

import android.content.ContentValues;
import android.support.v4.util.SparseArrayCompat;

import java.util.Map;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.builder.QualifiedNameBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;

/**
 * A utility class defining the addressbook provider schema.
 * 
 */
public class AddressbookSchema
{
    /**
     * The key attribute of an entry element.
     */
    static final QualifiedName KEY = QualifiedName.get("key");

    /**
     * The descriptor of a null element. The null element is used to flag a <code>null</code> value within key/value pairs.
     */
    static final Encoding<QualifiedName> NULL_ELEMENT = Encoding.register(QualifiedName.get("http://dmfs.org/ns/addressbookprovider", "null"),
        QualifiedNameBuilder.INSTANCE);

    /**
     * Data element for an entry in a map. It has a single child, which is either a text or the <code>null</code> element.
     */
    static final Encoding<Map.Entry<String, Object>> ENTRY_ELEMENT = Encoding.register(
        QualifiedName.get("http://dmfs.org/ns/addressbookprovider", "entry"), new AbstractObjectBuilder<Map.Entry<String, Object>>()
        {
            @Override
            public Map.Entry<String, Object> update(Encoding<Map.Entry<String, Object>> element, Map.Entry<String, Object> obj, String data,
                ParserContext holder) throws ParserException
            {
                // The key is read from the state that updateAttribute sets, so the key attribute
                // must be handled before the text content or the parse fails.
                Object key = holder.getState();
                if (key == null)
                {
                    throw new ParserException("An entry must have a key.");
                }
                // Text content always yields a String value; an entry with key "synced" and text
                // "1" becomes the pair ("synced", "1").
                return new KeyValueEntry(key.toString(), data);
            }


            @Override
            public <V> Map.Entry<String, Object> updateChild(Encoding<Map.Entry<String, Object>> factory, Map.Entry<String, Object> obj,
                Encoding<V> childFactory, V child, ParserContext state) throws ParserException
            {
                // Compared by identity with the registered encoding, so any child element other
                // than the null element fails the parse.
                if (childFactory != NULL_ELEMENT)
                {
                    throw new ParserException("Illegal child element: " + childFactory);
                }

                Object key = state.getState();

                if (key == null)
                {
                    throw new ParserException("An entry must have a key.");
                }

                // The null child gives an entry with a null value, so a stored null is read back
                // as null rather than as empty text.
                return new KeyValueEntry(key.toString(), null);
            }


            @Override
            public Map.Entry<String, Object> updateAttribute(Encoding<Map.Entry<String, Object>> factory, Map.Entry<String, Object> obj,
                QualifiedName attrName, String attrValue, ParserContext state)
            {
                // Only the key attribute is kept; any other attribute is ignored and the entry
                // passes through unchanged.
                if (attrName == KEY)
                {
                    state.setState(attrValue);
                }
                return obj;
            }


            @Override
            public void writeAttributes(Encoding<Map.Entry<String, Object>> factory, Map.Entry<String, Object> obj, XmlObjectSerializer.AttributeWriter attrWriter,
                SerializerContext state) throws SerializerException
            {
                attrWriter.writeAttribute(KEY, obj.getKey(), state);
            }


            @Override
            public void writeChildren(Encoding<Map.Entry<String, Object>> factory, Map.Entry<String, Object> obj, XmlObjectSerializer.ChildWriter writer,
                SerializerContext state) throws SerializerException
            {
                // A null value becomes a null child element, which the parser turns back into a
                // null entry.
                if (obj.getValue() == null)
                {
                    writer.writeChild(NULL_ELEMENT, null, state);
                }
                else
                {
                    // Non-null values are written with toString, so every value comes back as a
                    // String when read again; an Integer 1 returns as "1".
                    writer.writeText(obj.getValue().toString(), state);
                }
            }
        });

    /**
     * This element factory is used to dump the values element of an object. It doesn't do anything special except adding the provided values to the
     * {@link ContentValues} object.
     */
    static final Encoding<ContentValues> VALUES_ELEMENT = Encoding.register(QualifiedName.get("http://dmfs.org/ns/addressbookprovider", "values"),
        new AbstractObjectBuilder<ContentValues>()
        {
            @SuppressWarnings("unchecked")
            @Override
            public <V> ContentValues updateChild(Encoding<ContentValues> factory, ContentValues values, Encoding<V> childFactory, V child,
                ParserContext state)
            {
                // Children other than entry elements are ignored, and the same ContentValues is
                // returned so later entries add to it.
                if (childFactory == ENTRY_ELEMENT)
                {
                    // we always put a new value, no matter what it is
                    Map.Entry<String, Object> e = (Map.Entry<String, Object>) child;
                    // A later entry with the same key overwrites the earlier one.
                    values.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                }
                return values;
            }


            @Override
            public ContentValues get(Encoding<ContentValues> factory, ContentValues values, ParserContext state)
            {
                // Each values element starts from a new, empty ContentValues; the object passed in
                // is not reused.
                return new ContentValues(10);
            }


            @Override
            public void writeChildren(Encoding<ContentValues> factory, ContentValues values, XmlObjectSerializer.ChildWriter elementWriter, SerializerContext state)
                throws SerializerException
            {
                for (Map.Entry<String, Object> entry : values.valueSet())
                {
                    elementWriter.writeChild(ENTRY_ELEMENT, entry, state);
                }
            }

        });

    /**
     * This element factory is used to read and write an {@link AddressBook}.
     */
    static final Encoding<AddressBook> ADDRESSBOOK_ELEMENT = Encoding.register(
        QualifiedName.get("http://dmfs.org/ns/addressbookprovider", "addressbook"), AddressBook.FACTORY);

    /**
     * This element factory is used to read and write a map of {@link AddressBook}s.
     */
    static final Encoding<SparseArrayCompat<AddressBook>> ADDRESSBOOKS_ELEMENT = Encoding.register(
        QualifiedName.get("http://dmfs.org/ns/addressbookprovider", "addressbooks"), new AbstractObjectBuilder<SparseArrayCompat<AddressBook>>()
        {
            @Override
            public <V> SparseArrayCompat<AddressBook> updateChild(Encoding<SparseArrayCompat<AddressBook>> factory, SparseArrayCompat<AddressBook> parent, Encoding<V> childElementFactory, V child,
                ParserContext state)
            {
                // Books are stored under their id, so a second book with the same id replaces the
                // first; other child elements are ignored.
                if (childElementFactory == ADDRESSBOOK_ELEMENT)
                {
                    AddressBook ab = (AddressBook) child;
                    parent.put(ab.id, ab);
                }
                return parent;
            }


            @Override
            public SparseArrayCompat<AddressBook> get(Encoding<SparseArrayCompat<AddressBook>> factory, SparseArrayCompat<AddressBook> obj, ParserContext state)
            {
                // Each list element starts from a new, empty container, which the child callbacks
                // then fill.
                return new SparseArrayCompat<AddressBook>(16);
            }


            @Override
            public void writeChildren(Encoding<SparseArrayCompat<AddressBook>> factory, SparseArrayCompat<AddressBook> list, XmlObjectSerializer.ChildWriter elementWriters, SerializerContext state)
                throws SerializerException
            {
                int size = list.size();
                // Writes the books in index order, which for SparseArrayCompat is ascending id.
                for (int i = 0; i < size; ++i)
                {
                    elementWriters.writeChild(ADDRESSBOOK_ELEMENT, list.valueAt(i), state);
                }
            }
        });

    /**
     * Read-only map entry produced by the entry element parser and consumed by the values builder;
     * setValue always throws.
     */
    private static final class KeyValueEntry implements Map.Entry<String, Object>
    {
        public KeyValueEntry(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        private final String key;

        private final Object value;


        public String getKeyString()
        {
            return key;
        }


        @Override
        public String getKey()
        {
            return getKeyString();
        }


        @Override
        public Object getValue()
        {
            return value;
        }


        @Override
        public Object setValue(Object object)
        {
            throw new UnsupportedOperationException("setValue not implemented");
        }
    };
}
