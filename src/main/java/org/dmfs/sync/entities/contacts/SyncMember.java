package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A member of a group.
 */
public interface SyncMember extends SyncEntity
{
	public String getMemberUid();
}
