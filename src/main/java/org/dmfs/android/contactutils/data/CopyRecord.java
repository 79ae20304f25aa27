package org.dmfs.android.contactutils.data;

import org.dmfs.android.contactutils.batch.Record;

/**
 * A source raw contact to be copied into a destination account, as the {@link ContactsManager} stores it.
 */
public class CopyRecord implements Record
{
	/**
	 * The id of the contact the source raw contact belongs to, its photo is copied from there.
	 */
	public long sourceRawId;

	/**
	 * The id of the source contact's photo, <code>null</code> if no photo is to be copied.
	 */
	public Long photoId;

	/**
	 * The id of the source raw contact.
	 */
	public long sourceId;

	/**
	 * The destination account.
	 */
	public String accountName;

	public String accountType;

	/**
	 * The position of this record among the records merged into one destination raw contact, <code>null</code> if not copied.
	 */
	public Integer destinationIndex;

	/**
	 * The destination raw contact, <code>null</code> while none exists.
	 */
	public Long destinationRawId;

	/**
	 * Records with the same group id are merged into one destination raw contact.
	 */
	public long groupId;
}
