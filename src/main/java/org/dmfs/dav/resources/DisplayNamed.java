package org.dmfs.dav.resources;

/**
 * Something supporting displaynames.
 */
public interface DisplayNamed
{

	/**
	 * The display name of this object.
	 * 
	 * @return A string that represents the name of this object. The human-readable variant is suggested. This is a free-text field.
	 */
	String getDisplayName();

}
