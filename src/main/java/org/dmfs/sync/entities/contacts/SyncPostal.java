/*
 * Exposes the parts of one postal address of a contact, each through its own getter.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A postal address of a contact.
 */
public interface SyncPostal extends SyncEntity
{
	public String getPoBox();


	public String getExtendedAddress();


	public String getStreet();


	public String getLocality();


	public String getRegion();


	public String getPostalCode();


	public String getCountry();


	/**
	 * An int type comes with a free-text label read from getCustomLabel.
	 */
	public int getType();


	public String getCustomLabel();
}
