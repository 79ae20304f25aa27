package org.dmfs.android.fields;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

import org.dmfs.android.columns.ColumnType;
import org.dmfs.xml.Encoding;

/**
 * Integer implementation of {@link Field}.
 *
 */
public class IntegerField implements Field<Integer>
{

    private Encoding<Integer> key;
    private ColumnType<Integer> column;


    /**
     * Creates a new {@link IntegerField}.
     *
     * @param key
     *            The key in the data map.
     * @param column
     *            The {@link ColumnType} that handles the read/write access to the database.
     */
    public IntegerField(Encoding<Integer> key, ColumnType<Integer> column)
    {
        this.key = key;
        this.column = column;
    }


    @Override
    public boolean readInto(Cursor cursor, Map<Encoding<?>, Object> out)
    {
        Integer newer = column.read(cursor);
        Integer older = (Integer) out.put(key, newer);
        // Same change rule as the other fields. For example, 3 to 3 gives false, and null to 0
        // gives true.
        return ((newer != null) && (older == null)) || ((older != null) && !older.equals(newer));
    }


    @Override
    public boolean writeFrom(Map<Encoding<?>, Object> in, ContentValues out)
    {
        // Only keys present in the map are written. A present null is written as NULL by
        // IntegerColumn.
        if (!in.containsKey(key))
        {
            return false;
        }

        column.write(out, (Integer) in.get(key));
        return true;
    }

}
