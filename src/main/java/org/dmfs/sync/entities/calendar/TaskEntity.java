package org.dmfs.sync.entities.calendar;

import java.util.Set;

import org.dmfs.sync.entities.SyncEntity;

/**
 * One resource: a master entity and its exceptions.
 */
public interface TaskEntity extends SyncEntity
{
	public Set<SyncEntity> getEntities() throws Exception;


	public void setUid(String uid);
}
