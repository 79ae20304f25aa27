package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A phone number of a contact.
 */
public interface SyncPhone extends SyncEntity
{
	public String getNumber();


	public int getType();


	public String getLabel();
}
