package org.dmfs.android.fields;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

import org.dmfs.android.columns.ColumnType;
import org.dmfs.xml.Encoding;

/**
 * {@link Boolean} implementation of {@link Field}.
 *
 */
public class BooleanField implements Field<Boolean>
{

    private Encoding<Boolean> key;
    private ColumnType<Boolean> column;


    /**
     * Creates a new {@link BooleanField}.
     *
     * @param key
     *            The key in the data map.
     * @param column
     *            The column handling the real database value.
     */
    public BooleanField(Encoding<Boolean> key, ColumnType<Boolean> column)
    {
        this.key = key;
        this.column = column;
    }


    @Override
    public boolean readInto(Cursor cursor, Map<Encoding<?>, Object> out)
    {
        Boolean newer = column.read(cursor);
        Boolean older = (Boolean) out.put(key, newer);
        // Reports a change when a value appears or differs. Examples: null to true gives true,
        // true to true gives false, and true to null gives true.
        return ((newer != null) && (older == null)) || ((older != null) && !older.equals(newer));
    }


    @Override
    public boolean writeFrom(Map<Encoding<?>, Object> in, ContentValues out)
    {
        // Absent keys leave the column untouched. A key mapped to null is still passed on to the
        // column.
        if (!in.containsKey(key))
        {
            return false;
        }

        column.write(out, (Boolean) in.get(key));
        return true;
    }

}
