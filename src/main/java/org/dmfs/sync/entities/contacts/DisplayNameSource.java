package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The display name of a contact (the title of a group is a {@link SyncDisplayName}).
 */
public interface DisplayNameSource extends SyncEntity
{
	public String getDisplayName();
}
