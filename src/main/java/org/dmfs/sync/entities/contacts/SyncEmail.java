package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * An email address of a contact.
 */
public interface SyncEmail extends SyncEntity
{
	public String getAddress();


	public int getType();


	public String getLabel();
}
