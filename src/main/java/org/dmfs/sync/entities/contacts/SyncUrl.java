package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A website of a contact.
 */
public interface SyncUrl extends SyncEntity
{
	public String getUrl();


	public int getType();


	public String getLabel();
}
