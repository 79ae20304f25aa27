/*
 * Reads and writes one Android account's contacts and address book rows through the
 * ContentResolver, with every URI tagged with the account and as a sync adapter caller. Raw
 * contacts are read row by row into a ContactCursorVisitor. Edits go through RawContactEditor
 * instances that queue operations in shared BatchOperations. obtainBatch starts a fresh batch once
 * the current one holds more than 80 operations, and flushBatches executes the parked batches in
 * order and then the current one. updateUids and enableAggregation write directly, the latter in
 * chunks that are split and retried when SQLite fails.
 */
package org.dmfs.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import org.dmfs.android.provider.addressbooks.AddressbookUris.AddressbooksUri;
import org.dmfs.carddav.lib.R;
import org.dmfs.log.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ContactsManager implements ContactsDataSource
{

	/**
	 * Shared by all instances and overwritten by each constructor with the stored date_format
	 * preference, falling back to the default string resource.
	 */
	public static String dateFormat;

	/**
	 * Column list for the Data table on older platforms; it matches the modern list except that
	 * photo_file_id is absent.
	 */
	private final static String[] DATA_PROJECTION_LEGACY = new String[] { "_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8",
		"data9", "data10", "data11", "data12", "data13", "data14", "data15", "data_version", "data_sync1", "data_sync2", "data_sync3", "data_sync4", "photo_id",
		"display_name", "is_primary", "is_super_primary", "mimetype" };


	private final static String[] DATA_PROJECTION_MODERN = new String[] { "_id", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8",
		"data9", "data10", "data11", "data12", "data13", "data14", "data15", "data_version", "data_sync1", "data_sync2", "data_sync3", "data_sync4", "photo_id",
		"photo_file_id", "display_name", "is_primary", "is_super_primary", "mimetype" };


	/**
	 * Chosen once at class load: platforms at ICE_CREAM_SANDWICH or newer also read photo_file_id,
	 * and older ones use the legacy list.
	 */
	private final static String[] DATA_PROJECTION;


	static
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			DATA_PROJECTION = DATA_PROJECTION_MODERN;
		}
		else
		{
			DATA_PROJECTION = DATA_PROJECTION_LEGACY;
		}
	}

	private final Context m_context;
	private final ContentResolver m_cr;
	/**
	 * Batch that new editors write into; obtainBatch replaces it once it grows past 80 operations.
	 */
	private BatchOperations m_currentBatch;

	/**
	 * Batches that filled up, kept in creation order until flushBatches executes and clears them.
	 */
	private List<BatchOperations> m_pendingBatches = new ArrayList<BatchOperations>();

	private final Uri addressBookUri;
	private final Uri dataUri;
	private final Uri rawContactsUri;
	private final Account account;


	public ContactsManager(Context context, Account account)
	{
		this.account = account;
		m_context = context;
		m_cr = m_context.getContentResolver();
		// Raw contact and data URIs carry the account name and type and mark every call as coming
		// from a sync adapter.
		rawContactsUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		dataUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		// The address book authority comes from a string resource, and the same account and sync
		// adapter parameters are appended to it.
		addressBookUri = AddressbooksUri
			.addressbooksUri(m_context.getString(R.string.addressbook_authority))
			.buildUpon()
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter("account_name", this.account.name)
			.appendQueryParameter("account_type", this.account.type).build();
		m_currentBatch = new BatchOperations(m_cr, ContactsContract.AUTHORITY);
		// Preferences are read from the file named after the application package plus
		// _preferences, opened in private mode (0).
		dateFormat = m_context.getSharedPreferences(m_context.getApplicationContext().getPackageName() + "_preferences", 0)
			.getString("date_format", m_context.getString(R.string.default_date_format));
	}


	/**
	 * Hands the whole list to the given batch and executes it. On SQLiteException, a list longer
	 * than three is split at (size / 4) * 2 and each part is retried recursively, so 10 operations
	 * split into 4 and 6, and 5 into 2 and 3. With three or fewer operations the exception ends
	 * there and those operations are not applied. Other exception types propagate, and an empty
	 * list returns at once.
	 */
	private void executeOperations(BatchOperations batch, List<ContentProviderOperation> operations)
	{
		if (operations.size() == 0)
		{
			return;
		}
		try
		{
			batch.setOperations(operations);
			batch.execute();
		}
		catch (SQLiteException ex)
		{
			// on failure retry in two smaller batches
			if (operations.size() > 3)
			{
				Log2.log("org.dmfs.contacts.ContactsManager", "aggregation failed, trying smaller set of " + ((operations.size() / 4) * 2) + " operations");
				// The parts are subList views of the caller's list, so that list must not change
				// structurally during the retry. The first part always holds at least two
				// operations and fewer than all, which keeps the recursion shrinking.
				executeOperations(batch, operations.subList(0, (operations.size() / 4) * 2));
				executeOperations(batch, operations.subList((operations.size() / 4) * 2, operations.size()));
			}
		}
	}


	/**
	 * Each editor keeps the batch it got here, so the back-reference indexes it records stay
	 * within that one batch even after a later rollover parks it.
	 */
	private BatchOperations obtainBatch()
	{
		// A batch is parked at 81 operations or more, but the check only runs when a new editor is
		// requested, so one editor can push a batch well past 80.
		if (m_currentBatch.count() > 80)
		{
			m_pendingBatches.add(m_currentBatch);
			m_currentBatch = new BatchOperations(m_cr, ContactsContract.AUTHORITY);
		}
		return m_currentBatch;
	}


	/**
	 * Queries all address books of the account.
	 */
	public RawContactCursor queryAddressBooks()
	{
		return new RawContactCursor(m_cr.query(addressBookUri, null, null, null, null));
	}


	/**
	 * Editors from these three factory methods share the batch returned by obtainBatch; their
	 * operations run when flushBatches executes that batch.
	 */
	@Override
	public RawContactEditor editRawContact(long raw_contact_id)
	{
		return new RawContactEditor(account, raw_contact_id, obtainBatch());
	}


	@Override
	public RawContactEditor editRawContact(String sourceID)
	{
		return new RawContactEditor(account, sourceID, obtainBatch());
	}


	public void deleteAddressBook(int _id)
	{
		m_cr.delete(ContentUris.withAppendedId(addressBookUri, _id), null, null);
	}


	public void updateSyncVersion(int _id, String sync_version)
	{
		ContentValues cv = new ContentValues(1);
		cv.put("sync_version", sync_version);
		m_cr.update(ContentUris.withAppendedId(addressBookUri, _id), cv, null, null);
	}


	public void insertAddressBook(String source, String displayname, boolean is_primary, boolean sync)
	{
		ContentValues cv = new ContentValues(5);
		cv.put("source", source);
		cv.put("name", displayname);
		cv.put("synced", sync ? 1 : 0);
		// visible mirrors the sync flag, so an address book that is not synced is also hidden.
		cv.put("visible", sync ? 1 : 0);
		cv.put("is_primary", is_primary ? 1 : 0);
		m_cr.insert(addressBookUri, cv);
	}


	/**
	 * Only raw contacts with a non-empty SYNC2 reach the visitor, each with the cursor positioned
	 * on its row. Columns come in the order _ID, SOURCE_ID, SYNC1, SYNC2, DIRTY, STARRED, DELETED.
	 * The cursor is closed even if the visitor throws, and a null cursor means no callbacks at
	 * all.
	 */
	public void readRawContacts(ContactCursorVisitor visitor)
	{
		Cursor c = m_cr.query(rawContactsUri, new String[] { ContactsContract.RawContacts._ID, //
			ContactsContract.RawContacts.SOURCE_ID, //
			ContactsContract.RawContacts.SYNC1, //
			ContactsContract.RawContacts.SYNC2, //
			ContactsContract.RawContacts.DIRTY, //
			ContactsContract.RawContacts.STARRED, //
			ContactsContract.RawContacts.DELETED }, RawContacts.SYNC2 + " not null AND " + RawContacts.SYNC2 + " != ''", null, null);

		if (c == null)
		{
			return;
		}

		try
		{
			while (c.moveToNext())
			{
				visitor.onRawContactRow(c);
			}

		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Passes each data row of the raw contact to the visitor and returns true when there was at
	 * least one. Returns false for no rows or a null cursor. Columns follow DATA_PROJECTION, so
	 * their indexes depend on the platform version.
	 */
	@Override
	public boolean readRawContactData(long rawContactID, ContactCursorVisitor visitor)
	{
		Cursor d = m_cr.query(dataUri, DATA_PROJECTION, ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] { Long.toString(rawContactID) }, //
			null);
		if (d == null)
		{
			return false;
		}

		try
		{

			if (d.moveToFirst())
			{
				do
				{
					visitor.onDataRow(d);
				}
				while (d.moveToNext());
				return true;
			}
			else
			{
				d.close();
			}
		}
		finally
		{
			d.close();
		}

		return false;
	}


	@Override
	public RawContactEditor newRawContact()
	{
		return new RawContactEditor(account, obtainBatch());
	}


	public void updateSource(int _id, String source)
	{
		ContentValues cv = new ContentValues(1);
		cv.put("source", source);
		m_cr.update(ContentUris.withAppendedId(addressBookUri, _id), cv, null, null);
	}


	/**
	 * Assigns new UIDs to dirty contacts that have no valid href or no UID and updates the UIDs of group memberships.
	 */
	public void updateUids()
	{
		final long t1 = System.currentTimeMillis();
		// First pass covers only dirty rows not marked deleted; column 1 is SOURCE_ID and column 3
		// is SYNC2, which holds the UID.
		Cursor c = m_cr.query(rawContactsUri, new String[] { ContactsContract.RawContacts._ID, //
			ContactsContract.RawContacts.SOURCE_ID, //
			ContactsContract.RawContacts.SYNC1, //
			ContactsContract.RawContacts.SYNC2, //
			ContactsContract.RawContacts.DIRTY, //
			ContactsContract.RawContacts.DELETED }, RawContacts.DELETED + "=0 and " + RawContacts.DIRTY + "=1", null, null);

		if (c != null)
		{
			// UIDs of dirty contacts that keep their current UID, used in the second pass to fill
			// their membership rows.
			Map<Long, String> contactsUids = new HashMap<Long, String>();
			try
			{
				// Reused for every row; each put overwrites the single key, so no value from an
				// earlier row carries over.
				ContentValues cv = new ContentValues();
				ContentValues dv = new ContentValues();
				while (c.moveToNext())
				{
					Long id = c.getLong(0);
					final String sourceid = c.getString(1);
					String href = null;
					if (!TextUtils.isEmpty(sourceid))
					{
						try
						{
							// SOURCE_ID is stored as URL-safe Base64 without line breaks. A
							// decoded value counts as an href only if it starts with http, and any
							// decoding error leaves it null. For example, a SOURCE_ID that decodes
							// to an http URL, on a row with SYNC2 set, keeps its UID.
							href = new String(Base64.decode(sourceid, Base64.URL_SAFE | Base64.NO_WRAP));
							if (!href.startsWith("http"))
							{
								href = null;
							}
						}
						catch (Exception e)
						{
							href = null;
						}
					}
					String uid = c.getString(3);
					// A new random UUID is written to SYNC2 of the raw contact and to SYNC4 of
					// every group membership row of that contact, so the memberships carry the
					// contact's new UID.
					if (TextUtils.isEmpty(href) || TextUtils.isEmpty(uid))
					{
						uid = UUID.randomUUID().toString();
						cv.put(RawContacts.SYNC2, uid);
						int updated = m_cr.update(ContentUris.withAppendedId(rawContactsUri, id.longValue()), cv, null, null);
						Log2.log("org.dmfs.contacts.ContactsManager", "setting uid " + uid + " for " + updated + "contacts");
						dv.put(ContactsContract.Data.SYNC4, uid);
						// The raw contact id is concatenated into the selection; only the MIME
						// type is a bound argument.
						updated = m_cr.update(dataUri, dv, GroupMembership.RAW_CONTACT_ID + "=" + id + " and " + GroupMembership.MIMETYPE + "=?",
							new String[] { GroupMembership.CONTENT_ITEM_TYPE });
						Log2.log("org.dmfs.contacts.ContactsManager", "updated memberships: " + updated);

					}
					else
					{
						contactsUids.put(id, uid);
					}
				}
			}
			finally
			{
				c.close();
			}

			// Second pass covers membership rows whose SYNC4 is null or empty. A row is updated
			// only when its raw contact is in the map, so memberships of contacts that were not
			// dirty stay empty here.
			c = m_cr.query(dataUri, new String[] { GroupMembership._ID, GroupMembership.RAW_CONTACT_ID, ContactsContract.Data.SYNC4 },
				GroupMembership.MIMETYPE + "=? and (" + ContactsContract.Data.SYNC4 + " is null or " + ContactsContract.Data.SYNC4 + "=?)", new String[] {
					GroupMembership.CONTENT_ITEM_TYPE, "" }, null);

			if (c == null)
			{
				Log2.log("org.dmfs.contacts.ContactsManager", "c2 = null; time to update uids: " + (System.currentTimeMillis() - t1) + " ms");
				return;
			}

			try
			{
				ContentValues cv = new ContentValues();
				while (c.moveToNext())
				{
					Long membershipId = c.getLong(0);
					Long contactId = c.getLong(1);
					if (contactsUids.containsKey(contactId))
					{
						cv.put(ContactsContract.Data.SYNC4, contactsUids.get(contactId));
						int updated = m_cr.update(dataUri, cv, GroupMembership._ID + "=" + membershipId + " and " + GroupMembership.MIMETYPE + "=?",
							new String[] { GroupMembership.CONTENT_ITEM_TYPE });
						Log2.log("org.dmfs.contacts.ContactsManager", "updated memberships: " + updated);
					}
				}
			}
			finally
			{
				c.close();
			}
		}
		Log2.log("org.dmfs.contacts.ContactsManager", "time to update uids: " + (System.currentTimeMillis() - t1) + " ms");
	}


	/**
	 * Executes all pending batches and the current batch.
	 */
	public void flushBatches()
	{
		// Parked batches run first, in the order they filled up, then the current one; the current
		// batch object stays in place for later editors.
		for (BatchOperations b : m_pendingBatches)
		{
			b.execute();
		}
		m_pendingBatches.clear();
		m_currentBatch.execute();
	}


	/**
	 * Enables aggregation for all contacts within this account that don't have aggregation enabled yet.
	 */
	public void enableAggregation()
	{
		final long t1 = System.currentTimeMillis();
		// Selects this account's raw contacts whose aggregation mode is anything but default; the
		// account is passed as selection arguments as well as URI parameters.
		Cursor contacts = m_cr.query(rawContactsUri, new String[] { RawContacts._ID }, RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.ACCOUNT_TYPE
			+ "=?  and " + RawContacts.AGGREGATION_MODE + "!=" + RawContacts.AGGREGATION_MODE_DEFAULT, new String[] { account.name, account.type }, null);

		if (contacts == null)
		{
			return;
		}

		try
		{
			int ctr = 0;
			// This work uses a batch of its own, separate from the shared editor batches, so it is
			// executed here and not by flushBatches.
			BatchOperations batchOperations = new BatchOperations(m_cr, ContactsContract.AUTHORITY);

			ContentValues cv_contact = new ContentValues(1);
			cv_contact.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT);

			ContentValues cv_name = new ContentValues(1);
			// Each contact's StructuredName row gets SYNC4 set to 1 along with the mode change.
			cv_name.put(ContactsContract.Data.SYNC4, 1);

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(1000);

			while (contacts.moveToNext())
			{
				long id = contacts.getLong(0);
				// Yield is allowed on the raw contact update of every 20th contact (counts 0, 20,
				// 40 ...), which lets the provider break the transaction there.
				operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(rawContactsUri, id)).withValues(cv_contact)
					.withYieldAllowed(ctr % 20 == 0).build());
				operations.add(ContentProviderOperation.newUpdate(dataUri).withValues(cv_name)
					.withSelection(StructuredName.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[] { Long.toString(id), StructuredName.CONTENT_ITEM_TYPE })
					.build());
				ctr++;
				// Each contact adds two operations, so the list is executed once it reaches 1002
				// operations, after 501 contacts, and is then cleared for reuse.
				if (operations.size() > 1000)
				{
					executeOperations(batchOperations, operations);
					operations.clear();
				}
			}
			// Executes the remainder; an empty remainder returns at once inside executeOperations.
			executeOperations(batchOperations, operations);
			Log2.log("org.dmfs.contacts.ContactsManager", "enabled aggregation for " + ctr + " contacts in " + (System.currentTimeMillis() - t1) + " ms");
		}
		finally
		{
			contacts.close();
		}
	}
}
