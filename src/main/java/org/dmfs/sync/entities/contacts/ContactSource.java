package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * One card: a contact or a group with its values as children; the key is the href, the version the etag.
 */
public interface ContactSource extends SyncEntity
{
	public SyncEntity[] getChildren() throws Exception;


	public String getSyncAnchor();


	public boolean isGroup() throws Exception;


	public String getGroupType();
}
