package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The organization of a contact.
 */
public interface SyncOrganization extends SyncEntity
{
	public String getCompany();


	public String getDepartment();
}
