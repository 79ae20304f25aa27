package org.dmfs.android.columns;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Interface for reading/writing arbitrary types from/to database.
 * 
 */
public interface ColumnType<T>
{

	/**
	 * Reads the column value from the cursor at the current position.
	 * 
	 * @param cursor
	 *            The {@link Cursor} to read from.
	 * @return The value from the database.
	 */
	T read(Cursor cursor);


	/**
	 * Writes the value into the given {@link ContentValues}.
	 * 
	 * @param values
	 *            The {@link ContentValues} to write to.
	 * @param t
	 *            The value to store into the database.
	 */
	void write(ContentValues values, T t);

}
