package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The title of a group.
 */
public interface SyncDisplayName extends SyncEntity
{
	public String getDisplayName();
}
