package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A group (category) a contact belongs to.
 */
public interface SyncGroup extends SyncEntity
{
	public String getGroupName();
}
