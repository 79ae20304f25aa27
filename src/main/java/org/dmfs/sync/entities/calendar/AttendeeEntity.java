package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * An attendee of an event; the codes are those of CalendarContract.Attendees.
 */
public interface AttendeeEntity extends SyncEntity
{
	public String getName();


	public String getEmail();


	public Integer getType();


	public Integer getStatus();


	public Integer getRelationship();
}
