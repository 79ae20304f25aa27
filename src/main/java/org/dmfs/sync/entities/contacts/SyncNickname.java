package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A nickname of a contact.
 */
public interface SyncNickname extends SyncEntity
{
	public String getNickname();
}
