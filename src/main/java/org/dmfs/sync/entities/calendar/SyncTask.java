package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * One instance (master or exception) of a task.
 */
public interface SyncTask extends SyncEntity
{
	public boolean isException() throws Exception;


	public String getOriginalSource();
}
