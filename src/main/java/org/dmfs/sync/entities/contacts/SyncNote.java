package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A note on a contact.
 */
public interface SyncNote extends SyncEntity
{
	public String getText();
}
