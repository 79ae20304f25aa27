package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The title of a contact in its organization.
 */
public interface SyncTitle extends SyncEntity
{
	public String getTitle();
}
