/*
 * Exposes a contact's structured name as five separate strings: given, family and middle name,
 * prefix and suffix.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The structured name of a contact.
 */
public interface SyncStructuredName extends SyncEntity
{
	public String getGivenName();


	public String getFamilyName();


	public String getMiddleName();


	public String getPrefix();


	public String getSuffix();
}
