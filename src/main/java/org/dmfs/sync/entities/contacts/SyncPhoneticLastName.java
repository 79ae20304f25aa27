package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The phonetic last name of a contact.
 */
public interface SyncPhoneticLastName extends SyncEntity
{
	public String getPhoneticLastName();
}
