package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The phonetic first name of a contact.
 */
public interface SyncPhoneticFirstName extends SyncEntity
{
	public String getPhoneticFirstName();
}
