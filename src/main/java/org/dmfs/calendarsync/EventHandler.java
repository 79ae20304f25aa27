package org.dmfs.calendarsync;

import android.database.Cursor;

/**
 * Interface to be implemented by entities that respond to IO-operations in the content provider.
 */
public interface EventHandler
{

	/**
	 * Load the common information for an event.
	 *
	 * @param c
	 *            A Cursor containing the content provider data for the event.
	 */
	public void loadFromCursor(Cursor c);

	/**
	 * Add one occurrence.
	 *
	 * @param c
	 */
	public void addFromCursor(Cursor c);

}
