package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A related person of a contact.
 */
public interface SyncRelatedName extends SyncEntity
{
	public String getRelatedName();


	public int getRelationType();


	public String getRelationLabel();
}
