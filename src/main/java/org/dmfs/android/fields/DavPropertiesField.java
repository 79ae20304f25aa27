/*
 * Keeps a collection of DAV properties inside an OperationStore column and merges the caller's
 * values into what was last read. readInto must run first for the same row. It fills the shared
 * cachedValue, which writeFrom then merges into and writes back, so properties the caller leaves
 * out keep their stored values.
 */
package org.dmfs.android.fields;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

import org.dmfs.android.authorityservices.settings.OperationStore;
import org.dmfs.android.columns.ColumnType;
import org.dmfs.android.columns.ParcelColumn;
import org.dmfs.dav.properties.DavKeys;
import org.dmfs.dav.properties.PropertyCollection;
import org.dmfs.xml.Encoding;

/**
 * A Property Collection stored in an {@link OperationStore} column.
 *
 */
public class DavPropertiesField implements Field<Map<Encoding<?>, Object>>
{

	private final ColumnType<OperationStore> column;
	private final Encoding<Map<Encoding<?>, Object>> key;
	private final Encoding<?>[] propertyKeys;

	// keep a cached version of the read settings, so we don't need to null out everything that we don't write to

	private OperationStore cachedValue;


	public DavPropertiesField(Encoding<Map<Encoding<?>, Object>> key, ParcelColumn column, Encoding<?>... propertyKeys)
	{
		this.key = key;
		this.column = column;
		this.propertyKeys = propertyKeys;
	}


	@Override
	public boolean readInto(Cursor cursor, Map<Encoding<?>, Object> out)
	{
		cachedValue = column.read(cursor);
		// The previous map entry is compared with equals, so any change in the stored value counts
		// as a change, including a change to or from null.
		OperationStore older = (OperationStore) out.put(key, cachedValue);
		return ((cachedValue != null) && (older == null)) || ((older != null) && !older.equals(cachedValue));
	}


	@Override
	public boolean writeFrom(Map<Encoding<?>, Object> in, ContentValues out)
	{
		PropertyCollection properties = null;
		if (cachedValue != null)
		{
			properties = cachedValue.get(DavKeys.PROPERTIES);
		}
		if (properties == null)
		{
			properties = new PropertyCollection();
		}
		// Only keys listed in propertyKeys that are also present in the input are copied. Any
		// other key keeps whatever the cached collection already held.
		for (Encoding<?> propertyKey : propertyKeys)
		{
            if (in.containsKey(propertyKey))
            {
                Object val = in.get(propertyKey);
                properties.put(propertyKey, val);
            }
		}

        Map<Encoding<?>, Object> tmpProperties = properties.toMap();

        // An empty collection is not stored. With no cache, the column then receives null, which
        // ParcelColumn writes as NULL.
        if (tmpProperties != null && tmpProperties.size() > 0)
        {
            if (cachedValue == null)
            {
                cachedValue = new OperationStore();
            }
            cachedValue.put(DavKeys.PROPERTIES, properties);
        }

		column.write(out, cachedValue);
		return true;
	}
}
