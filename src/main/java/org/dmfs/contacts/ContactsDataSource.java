package org.dmfs.contacts;

/**
 * A store of raw contacts that hands out editors and reads the data rows of a raw contact.
 */
public interface ContactsDataSource
{
	/**
	 * @return A {@link RawContactEditor} for the raw contact with the given id.
	 */
	public RawContactEditor editRawContact(long rawContactId);


	/**
	 * @return A {@link RawContactEditor} for the raw contact with the given source.
	 */
	public RawContactEditor editRawContact(String sourceId);


	/**
	 * @return A {@link RawContactEditor} for a new raw contact.
	 */
	public RawContactEditor newRawContact();


	/**
	 * Passes each data row of the given raw contact to the visitor.
	 * 
	 * @return <code>true</code> if at least one row was visited.
	 */
	public boolean readRawContactData(long rawContactId, ContactCursorVisitor visitor);
}
