package org.dmfs.android.columns;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Handler for boolean types. Values are written as "1" or "0".
 * 
 */
public class BooleanColumn implements ColumnType<Boolean>
{

	private final String columnName;


	/**
	 * Creates a new {@link BooleanColumn}.
	 * 
	 * @param columnName
	 *            The name of the column.
	 */
	public BooleanColumn(String columnName)
	{
		this.columnName = columnName;
	}


	@Override
	public Boolean read(Cursor cursor)
	{
		return readBoolean(cursor);
	}


	@Override
	public void write(ContentValues cv, Boolean value)
	{
		writeBoolean(cv, value);

	}


	/**
	 * Reads a {@link Boolean} from the cursor. Simply use {@link #read(Cursor)}.
	 * <p>
	 * <strong>Note:</strong> {@code false} will be returned if the value in the database is NULL or not greater than 0.
	 * </p>
	 * 
	 * @param cursor
	 *            The {@link Cursor} to read from.
	 * @return The value from the database.
	 */
	public Boolean readBoolean(Cursor cursor)
	{
		// Only positive values read as true; 0, negative values and NULL read as false. This
		// matches the "1"/"0" strings written below.
		return cursor.getInt(cursor.getColumnIndex(columnName)) > 0;
	}


	/**
	 * Writes a {@link Boolean} to the {@link ContentValues}. Simply use {@link #write(ContentValues, Boolean)}.
	 * <p>
	 * <strong>Note:</strong><br/>
	 * Either 1 or 0 will be stored in the database. No null value can be expressed with this method.
	 * </p>
	 * 
	 * @param values
	 *            The {@link ContentValues} to write to.
	 * @param b
	 *            The value to store into the database. <strong>b must not be NULL!</strong>
	 */
	public void writeBoolean(ContentValues values, Boolean b)
	{
		// Values are stored as the strings "1" and "0", not as integers. A null b throws
		// NullPointerException when it is unboxed.
		values.put(columnName, b ? "1" : "0");
	}

}
