package org.dmfs.calendarsync;

import android.database.Cursor;

/**
 * Interface to be implemented by entities that handle alarms.
 */
public interface ReminderHandler
{

	/**
	 * CalendarSource.readRecord hands alarm data to this callback.
	 */
	public void addAlarmFromCursor(Cursor c);

}
