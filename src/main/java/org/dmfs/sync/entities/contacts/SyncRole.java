package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The role of a contact in its organization.
 */
public interface SyncRole extends SyncEntity
{
	public String getRole();
}
