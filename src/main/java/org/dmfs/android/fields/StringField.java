package org.dmfs.android.fields;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Map;

import org.dmfs.android.columns.ColumnType;
import org.dmfs.xml.Encoding;

/**
 * {@link String} implementation of {@link Field}.
 *
 */
public class StringField implements Field<String>
{

	private Encoding<String> key;
	private ColumnType<String> column;


	/**
	 * Creates a new {@link StringField}.
	 *
	 * @param key
	 *            The key in the data map.
	 * @param column
	 *            The column handling the real database value.
	 */
	public StringField(Encoding<String> key, ColumnType<String> column)
	{
		this.key = key;
		this.column = column;
	}


	@Override
	public boolean readInto(Cursor cursor, Map<Encoding<?>, Object> out)
	{
		String newer = column.read(cursor);
		// TextUtils.equals is null-safe. A change from null to a string, or the reverse, counts as
		// a change.
		return !TextUtils.equals((String) out.put(key, newer), newer);
	}


	@Override
	public boolean writeFrom(Map<Encoding<?>, Object> in, ContentValues out)
	{
		// Absent keys leave the column untouched. A present null is written as NULL.
		if (!in.containsKey(key))
		{
			return false;
		}
		column.write(out, (String) in.get(key));
		return true;
	}

}
