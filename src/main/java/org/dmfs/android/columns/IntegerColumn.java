package org.dmfs.android.columns;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Handler for integer types.
 * 
 * <p>
 * <strong>Note:</strong>When reading from the database the field should either contain a valid integer or NULL.
 * </p>
 * 
 * 
 */
public class IntegerColumn implements ColumnType<Integer>
{

	private final String columnName;


	/**
	 * Creates a new {@link IntegerColumn}.
	 * 
	 * @param columnName
	 *            The name of the column.
	 */
	public IntegerColumn(String columnName)
	{
		this.columnName = columnName;
	}


	@Override
	public Integer read(Cursor cursor)
	{
		return readInteger(cursor);
	}


	@Override
	public void write(ContentValues cv, Integer val)
	{
		writeInteger(cv, val);
	}


	/**
	 * Reads an {@link Integer} from the {@link Cursor}. Simply use {@link #read(Cursor)}.
	 * 
	 * <p>
	 * <strong>Note:</strong> {@code 0} will be returned if the value in the database is NULL.
	 * </p>
	 * 
	 * @param cursor
	 *            The {@link Cursor} to read from.
	 * @return The value from the database.
	 */
	public Integer readInteger(Cursor cursor)
	{
		// getInt returns a primitive, so this never yields null. A NULL written through
		// writeInteger reads back as 0.
		return cursor.getInt(cursor.getColumnIndex(columnName));
	}


	/**
	 * Writes a (nullable) {@link Integer} to the {@link ContentValues}. Simply use {@link #write(ContentValues, Integer)}.
	 * 
	 * @param values
	 *            The {@link ContentValues} to write to.
	 * @param i
	 *            The value to store into the database. <strong>Note:</strong>Nullable.
	 */
	public void writeInteger(ContentValues values, Integer i)
	{
		// A null Integer is stored as SQL NULL.
		values.put(columnName, i);
	}

}
