package org.dmfs.android.fields;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

import org.dmfs.xml.Encoding;

/**
 * Handles the reading from a database {@link Cursor} and the writing into {@link ContentValues}.
 *
 */
public interface Field<T>
{

    /**
     * Reads a field from a {@link Cursor} into a result-{@link Map}. The entries are then used by {@link #writeFrom(Map, ContentValues)} to store the data in
     * the {@link ContentValues}.
     *
     * @param cursor
     *            The {@link Cursor} to read from.
     * @param out
     *            The {@link Map} to put the values in.
     * @return true if the values has changed.
     */
    public boolean readInto(Cursor cursor, Map<Encoding<?>, Object> out);


    /**
     * Writes a field from a {@link Map} into a values-{@link ContentValues}.
     *
     * @param in
     *            The {@link Map} to read from.
     * @param out
     *            The {@link ContentValues} to put the values in.
     * @return true if a value has been written.
     */
    public boolean writeFrom(Map<Encoding<?>, Object> in, ContentValues out);
}
