package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * One instance (master or exception) of an event.
 */
public interface ChildEntity extends SyncEntity
{
	public boolean isException() throws Exception;


	public String getOriginalSource();


	public String getSyncData2();
}
