package org.dmfs.calendarsync;

import org.dmfs.contacts.BatchOperations;

public interface CalendarSource
{
	/**
	 * EventEntity2 keeps the result as its loaded flag, so false makes a later loadEntities try
	 * again.
	 */
	boolean loadEventById(long eventId, EventHandler eventHandler);

	/**
	 * Load the events with the given encoded source into the handler.
	 *
	 * @param sourceKey
	 * @param eventHandler
	 */
	boolean loadEventsBySyncId(String sourceKey, EventHandler eventHandler);

	void loadAttendees(long rowId, AttendeeHandler attendeeHandler);

	void loadReminders(long rowId, ReminderHandler alarmHandler);

	void loadExtendedProperties(long rowId, ExtendedPropertyHandler extPropertyHandler);

	AttendeeOperations newAttendeeWriter(long rowId, BatchOperations batchOperations);

	EventWriter newEventWriterForUid(String eventId);

	EventWriter newEventWriterById(long eventId);

	/**
	 * Return alarm operations for a given id.
	 *
	 * @param alarmId
	 * @param batchOperations
	 */
	AlarmOperations newReminderWriter(long alarmId, BatchOperations batchOperations);

	/**
	 * EventEntity2 passes the encoded sync id. True turns an otherwise unchanged event into a
	 * modified one.
	 */
	boolean isEventDeleted(String source);

}
