package org.dmfs.calendarsync;

import org.dmfs.contacts.BatchOperations;

public interface CalendarSource
{
	/**
	 * EventEntity2 keeps the result as its loaded flag, so false makes a later loadEntities try
	 * again.
	 */
	boolean loadInto(long eventId, EventHandler eventHandler);

	/**
	 * Load the events with the given encoded source into the handler.
	 *
	 * @param sourceKey
	 * @param eventHandler
	 */
	boolean loadSourceInto(String sourceKey, EventHandler eventHandler);

	void bindRecord(long rowId, AttendeeHandler attendeeHandler);

	void readRecord(long rowId, ReminderHandler alarmHandler);

	void handleRecord(long rowId, ExtendedPropertyHandler extPropertyHandler);

	AttendeeOperations getEventsFor(long rowId, BatchOperations batchOperations);

	EventWriter getEditorFor(String eventId);

	EventWriter getEditor(long eventId);

	/**
	 * Return alarm operations for a given id.
	 *
	 * @param alarmId
	 * @param batchOperations
	 */
	AlarmOperations getContactEntry(long alarmId, BatchOperations batchOperations);

	/**
	 * EventEntity2 passes the encoded sync id. True turns an otherwise unchanged event into a
	 * modified one.
	 */
	boolean hasSource(String source);

}
