package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * An instant messaging handle of a contact.
 */
public interface SyncIM extends SyncEntity
{
	public String getHandle();


	public int getType();


	public int getProtocol();


	public String getCustomLabel();
}
