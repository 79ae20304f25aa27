package org.dmfs.contacts;

import android.database.Cursor;

/**
 * Receives the rows {@link ContactsManager} reads from the contacts provider.
 */
public interface ContactCursorVisitor
{
	/**
	 * Called for each raw contact row.
	 * 
	 * @param cursor
	 *            A {@link Cursor} on the raw contact row.
	 */
	public void onRawContactRow(Cursor cursor);


	/**
	 * Called for each data row of a raw contact.
	 * 
	 * @param cursor
	 *            A {@link Cursor} on the data row.
	 */
	public void onDataRow(Cursor cursor);
}
