package org.dmfs.sync.entities.contacts;

import java.util.Date;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The birthday of a contact.
 */
public interface SyncBirthday extends SyncEntity
{
	public Date getDate();
}
