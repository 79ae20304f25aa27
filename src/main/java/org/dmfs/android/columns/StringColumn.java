package org.dmfs.android.columns;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Handler for string types.
 * 
 * 
 */
public class StringColumn implements ColumnType<String>
{

	private final String columnName;


	/**
	 * Creates a new {@link StringColumn}.
	 * 
	 * @param columnName
	 *            The name of the column.
	 */
	public StringColumn(String columnName)
	{
		this.columnName = columnName;
	}


	@Override
	public String read(Cursor cursor)
	{
		return readString(cursor);
	}


	@Override
	public void write(ContentValues cv, String val)
	{
		writeString(cv, val);
	}


	/**
	 * Writes a (nullable) {@link String} to the {@link ContentValues}. Simply use {@link #write(ContentValues, String)}.
	 * 
	 * @param values
	 *            The {@link ContentValues} to write to.
	 * @param s
	 *            The value to store into the database. <strong>Note:</strong>A NULL value will be stored as NULL in the database.
	 */
	public void writeString(ContentValues values, String s)
	{
		// A null string is stored as SQL NULL.
		values.put(columnName, s);
	}


	/**
	 * Reads a (nullable) {@link String} from the {@link Cursor}. Simply use {@link #read(Cursor)}.
	 * 
	 * @param cursor
	 *            The {@link Cursor} to read from.
	 * @return The value from the database. NULL might be returned if the column contains a NULL entry.
	 */
	public String readString(Cursor cursor)
	{
		// Returns null for a NULL column.
		return cursor.getString(cursor.getColumnIndex(columnName));
	}
}
