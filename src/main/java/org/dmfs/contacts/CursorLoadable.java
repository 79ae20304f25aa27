package org.dmfs.contacts;

import android.database.Cursor;

/**
 * Interface for data items that can be loaded from a {@link Cursor}.
 */
public interface CursorLoadable
{

    /**
     * Load this item from a {@link Cursor}.
     * 
     * @param cursor
     * The {@link Cursor}.
     */
    public void loadFromCursor(Cursor cursor);


    /**
     * Adds one member read from the cursor's current row.
     */
    public void addMemberFromCursor(Cursor cursor);
}
