package org.dmfs.calendarsync;

import android.database.Cursor;

/**
 * CalendarSource.bindRecord passes attendee data for an event row here.
 */
public interface AttendeeHandler
{
	/**
	 * Bind the attendee data of a calendar event.
	 *
	 * @param c
	 *            - The Cursor containing the Entity to process.
	 */
	void addAttendeeFromCursor(Cursor c);
}
