package org.dmfs.calendarsync;

import android.database.Cursor;

/**
 * CalendarSource.handleRecord passes extended property rows for an event here.
 */
public interface ExtendedPropertyHandler
{
	/**
	 * Read an extended property record.
	 *
	 * @param c
	 *            The {@link Cursor} to read from.
	 */
	void addExtendedFromCursor(Cursor c);
}
