package org.dmfs.android.columns;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;

import org.dmfs.android.authorityservices.settings.OperationStore;
import org.dmfs.xml.Encoding;

/**
 * Column type that stores an {@link OperationStore} in serialized form in a BLOB column.
 * 
 */
public class ParcelColumn implements ColumnType<OperationStore>
{

	private final boolean nullable;
	private final String columnName;


	/**
	 * Creates a new {@link ParcelColumn} with the given flag that is passed on when serializing the {@link OperationStore}.
	 * 
	 * @param columnName
	 *            The name of the column.
	 * @param nullable
	 *            The flag passed on when serializing.
	 */
	public ParcelColumn(String columnName, boolean nullable)
	{
		// The flag only affects serialization; reading ignores it.
		this.nullable = nullable;
		this.columnName = columnName;
	}


	@Override
	public OperationStore read(Cursor cursor)
	{
		return readParcel(cursor);
	}


	@Override
	public void write(ContentValues cv, OperationStore val)
	{
		writeParcel(cv, val);
	}


	/**
	 * Writes a (nullable) {@link OperationStore} to the {@link ContentValues}. NULL is written for a null or empty store.
	 * 
	 * @param values
	 *            The {@link ContentValues} to write to.
	 * @param parcel
	 *            The object to store into the database.
	 */
	public void writeParcel(ContentValues values, OperationStore parcel)
	{
		try
		{
			// A null or empty store is written as NULL. Reading it back gives null, not an empty
			// store.
			values
				.put(columnName,
					(parcel == null) || (parcel.size() == 0) ? null : parcel.write(Encoding.DEFAULT, nullable));
		}
		catch (IOException e)
		{
			// On a serialization error nothing is put for this column, so an update leaves the
			// stored value unchanged.
			e.printStackTrace();
		}
	}


	/**
	 * Reads a (nullable) {@link OperationStore} from a cursor.
	 * 
	 * @param cursor
	 *            The {@link Cursor} to read from.
	 * @return The read store. The return value is null if the cursor value is NULL or if it could not be read.
	 */
	public OperationStore readParcel(Cursor cursor)
	{
		try
		{
			int col = cursor.getColumnIndex(columnName);
			// A NULL column yields null without creating a store.
			if (!cursor.isNull(col))
			{
				OperationStore parcel = new OperationStore();
				parcel.read(Encoding.DEFAULT, cursor.getBlob(col));
				return parcel;
			}
		}
		catch (IOException e)
		{
			// A blob that cannot be parsed reads as null, the same as a NULL column.
			e.printStackTrace();
		}
		return null;
	}

}
