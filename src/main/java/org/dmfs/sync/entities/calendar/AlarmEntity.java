package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * An alarm of an event: method -1 none, 0 default, 1 alert, 2 email, 4 alarm (as Reminders.METHOD_*).
 */
public interface AlarmEntity extends SyncEntity
{
	public int getMethod();


	public int getMinutes();
}
