package org.dmfs.android.provider.addressbooks;

import android.content.ContentValues;
import android.support.v4.f.n;

import java.util.Map;

/**
 * A utility class defining the addressbook provider schema.
 * 
 */
public class AddressbookSchema
{
    /**
     * The key attribute of an entry element.
     */
    static final org.dmfs.v.b_2 KEY = org.dmfs.v.b_2.a("key");

    /**
     * The descriptor of a null element. The null element is used to flag a <code>null</code> value within key/value pairs.
     */
    static final org.dmfs.v.a_2<org.dmfs.v.b_2> NULL_ELEMENT = org.dmfs.v.a_2.a(org.dmfs.v.b_2.a("http://dmfs.org/ns/addressbookprovider", "null"),
        org.dmfs.v.a.g.a);

    /**
     * Data element for an entry in a map. It has a single child, which is either a text or the <code>null</code> element.
     */
    static final org.dmfs.v.a_2<Map.Entry<String, Object>> ENTRY_ELEMENT = org.dmfs.v.a_2.a(
        org.dmfs.v.b_2.a("http://dmfs.org/ns/addressbookprovider", "entry"), new org.dmfs.v.a.a_2<Map.Entry<String, Object>>()
        {
            // Entry text becomes a string value under the key remembered from the entry's key
            // attribute.
            @Override
            public Map.Entry<String, Object> a(org.dmfs.v.a_2<Map.Entry<String, Object>> element, Map.Entry<String, Object> obj, String data,
                org.dmfs.v.b.a_2 holder) throws org.dmfs.v.b.d
            {
                // The key attribute is held in the state until the content arrives. An entry
                // without a key is rejected.
                Object key = holder.e();
                if (key == null)
                {
                    throw new org.dmfs.v.b.d("An entry must have a key.");
                }
                return new KeyValueEntry(key.toString(), data);
            }


            @Override
            public <V> Map.Entry<String, Object> a(org.dmfs.v.a_2<Map.Entry<String, Object>> factory, Map.Entry<String, Object> obj,
                org.dmfs.v.a_2<V> childFactory, V child, org.dmfs.v.b.a_2 state) throws org.dmfs.v.b.d
            {
                // Only the null element may be a child, compared by reference. It yields a null
                // value, which keeps null distinct from an empty string.
                if (childFactory != NULL_ELEMENT)
                {
                    throw new org.dmfs.v.b.d("Illegal child element: " + childFactory);
                }

                Object key = state.e();

                if (key == null)
                {
                    throw new org.dmfs.v.b.d("An entry must have a key.");
                }

                return new KeyValueEntry(key.toString(), null);
            }


            @Override
            public Map.Entry<String, Object> a(org.dmfs.v.a_2<Map.Entry<String, Object>> factory, Map.Entry<String, Object> obj,
                org.dmfs.v.b_2 attrName, String attrValue, org.dmfs.v.b.a_2 state)
            {
                // Compared by reference, so only the KEY instance itself matches. Other attributes
                // are ignored.
                if (attrName == KEY)
                {
                    state.a(attrValue);
                }
                return obj;
            }


            @Override
            public void a(org.dmfs.v.a_2<Map.Entry<String, Object>> factory, Map.Entry<String, Object> obj, org.dmfs.v.c.c_2.a_2 attrWriter,
                org.dmfs.v.c.a_2 state) throws org.dmfs.v.c.b_2
            {
                attrWriter.a(KEY, obj.getKey(), state);
            }


            @Override
            public void a(org.dmfs.v.a_2<Map.Entry<String, Object>> factory, Map.Entry<String, Object> obj, org.dmfs.v.c.c_2.b_2 writer,
                org.dmfs.v.c.a_2 state) throws org.dmfs.v.c.b_2
            {
                // Null is written as the null element so that it reads back as null. Other values
                // are written through toString, so they read back as strings, e.g. Integer 1 as
                // "1".
                if (obj.getValue() == null)
                {
                    writer.a(NULL_ELEMENT, null, state);
                }
                else
                {
                    writer.a(obj.getValue().toString(), state);
                }
            }
        });

    /**
     * This element factory is used to dump the values element of an object. It doesn't do anything special except adding the provided values to the
     * {@link ContentValues} object.
     */
    static final org.dmfs.v.a_2<ContentValues> VALUES_ELEMENT = org.dmfs.v.a_2.a(org.dmfs.v.b_2.a("http://dmfs.org/ns/addressbookprovider", "values"),
        new org.dmfs.v.a.a_2<ContentValues>()
        {
            @SuppressWarnings("unchecked")
            @Override
            public <V> ContentValues a(org.dmfs.v.a_2<ContentValues> factory, ContentValues values, org.dmfs.v.a_2<V> childFactory, V child,
                org.dmfs.v.b.a_2 state)
            {
                // Non-entry children are ignored, and a repeated key overwrites the earlier value.
                if (childFactory == ENTRY_ELEMENT)
                {
                    // we always put a new value, no matter what it is
                    Map.Entry<String, Object> e = (Map.Entry<String, Object>) child;
                    values.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                }
                return values;
            }


            @Override
            public ContentValues a(org.dmfs.v.a_2<ContentValues> factory, ContentValues values, org.dmfs.v.b.a_2 state)
            {
                // Each values element starts with a fresh, empty set. The capacity is only a hint.
                return new ContentValues(10);
            }


            @Override
            public void a(org.dmfs.v.a_2<ContentValues> factory, ContentValues values, org.dmfs.v.c.c_2.b_2 elementWriter, org.dmfs.v.c.a_2 state)
                throws org.dmfs.v.c.b_2
            {
                // One entry element is written per stored pair, so keys and null values
                // round-trip.
                for (Map.Entry<String, Object> entry : values.valueSet())
                {
                    elementWriter.a(ENTRY_ELEMENT, entry, state);
                }
            }

        });

    /**
     * This element factory is used to read and write an {@link AddressBook}.
     */
    static final org.dmfs.v.a_2<AddressBook> ADDRESSBOOK_ELEMENT = org.dmfs.v.a_2.a(
        org.dmfs.v.b_2.a("http://dmfs.org/ns/addressbookprovider", "addressbook"), AddressBook.FACTORY);

    /**
     * This element factory is used to read and write a map of {@link AddressBook}s.
     */
    static final org.dmfs.v.a_2<n<AddressBook>> ADDRESSBOOKS_ELEMENT = org.dmfs.v.a_2.a(
        org.dmfs.v.b_2.a("http://dmfs.org/ns/addressbookprovider", "addressbooks"), new org.dmfs.v.a.a_2<n<AddressBook>>()
        {
            @Override
            public <V> n<AddressBook> a(org.dmfs.v.a_2<n<AddressBook>> factory, n<AddressBook> parent, org.dmfs.v.a_2<V> childElementFactory, V child,
                org.dmfs.v.b.a_2 state)
            {
                // Children read by other element types are ignored.
                if (childElementFactory == ADDRESSBOOK_ELEMENT)
                {
                    AddressBook ab = (AddressBook) child;
                    parent.b(ab.id, ab);
                }
                return parent;
            }


            @Override
            public n<AddressBook> a(org.dmfs.v.a_2<n<AddressBook>> factory, n<AddressBook> obj, org.dmfs.v.b.a_2 state)
            {
                return new n<AddressBook>(16);
            }


            @Override
            public void a(org.dmfs.v.a_2<n<AddressBook>> factory, n<AddressBook> list, org.dmfs.v.c.c_2.b_2 elementWriters, org.dmfs.v.c.a_2 state)
                throws org.dmfs.v.c.b_2
            {
                int size = list.b();
                // Every contained book is written through ADDRESSBOOK_ELEMENT in index order.
                for (int i = 0; i < size; ++i)
                {
                    elementWriters.a(ADDRESSBOOK_ELEMENT, list.e(i), state);
                }
            }
        });

    /**
     * An immutable entry produced while reading. setValue always throws.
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
