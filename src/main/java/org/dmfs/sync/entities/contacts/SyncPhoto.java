package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The photo of a contact; the digest identifies the photo (MD5 hex of the data, or its URL).
 */
public interface SyncPhoto extends SyncEntity
{
	public byte[] getPhoto();


	public String getDigest();


	public String getClipRect();
}
