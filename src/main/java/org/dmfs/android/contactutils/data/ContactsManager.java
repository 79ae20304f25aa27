package org.dmfs.android.contactutils.data;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.contactutils.utils.AccountUtils;

/**
 * The store of the contacts to copy. Each record names a source raw contact and the destination account it goes to. Records wait while
 * their destination waits for its first sync; ready records are copied by the copy job, which marks them done.
 */
public class ContactsManager
{
	private final static String TABLE = "records";

	private final static String DESTINATION = "account_name=? AND account_type=?";

	private final Context mContext;

	private final ContentResolver mResolver;

	private final SQLiteOpenHelper mHelper;

	private SQLiteDatabase mDb;


	public ContactsManager(Context context)
	{
		mContext = context.getApplicationContext();
		mResolver = context.getContentResolver();
		mHelper = new SQLiteOpenHelper(mContext, "contactcopy.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER NOT NULL, contact_id INTEGER, "
					+ "photo_id INTEGER, account_name TEXT NOT NULL, account_type TEXT NOT NULL, group_id INTEGER NOT NULL, raw_contact_id INTEGER, "
					+ "destination_index INTEGER, done INTEGER NOT NULL DEFAULT 0, waiting INTEGER NOT NULL DEFAULT 0, merge INTEGER NOT NULL DEFAULT 0, "
					+ "override_photos INTEGER NOT NULL DEFAULT 0, UNIQUE (source_id, account_name, account_type) ON CONFLICT REPLACE)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}


	public void open()
	{
		mDb = mHelper.getWritableDatabase();
	}


	public void close()
	{
		mHelper.close();
		mDb = null;
	}


	/**
	 * Opens the store and starts a transaction, {@link #finish()} commits it.
	 */
	public void begin()
	{
		open();
		mDb.beginTransaction();
	}


	public void finish()
	{
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		close();
	}


	/**
	 * Returns the destination accounts of the records not done yet that wait (or don't wait) for a sync.
	 */
	public Account[] getAccounts(boolean waiting)
	{
		Cursor cursor = mDb.query(true, TABLE, new String[] { "account_name", "account_type" }, "done=0 AND waiting=?", new String[] { waiting
			? "1" : "0" }, null, null, null, null);
		try
		{
			Account[] accounts = new Account[cursor.getCount()];
			while (cursor.moveToNext())
			{
				accounts[cursor.getPosition()] = new Account(cursor.getString(0), cursor.getString(1));
			}
			return accounts;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Counts the destination contacts of the records that are done or not, of all or only those that wait for no sync.
	 */
	public int countRecords(boolean done, boolean ready)
	{
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM (SELECT DISTINCT account_name, account_type, group_id FROM " + TABLE
			+ " WHERE done=?" + (ready ? " AND waiting=0" : "") + ")", new String[] { done ? "1" : "0" });
		try
		{
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Returns the records that are ready to copy, matching <code>selection</code> if not <code>null</code>, those to merge one after
	 * another.
	 */
	public Cursor queryRecords(String selection)
	{
		return mDb.query(TABLE, null, "done=0 AND waiting=0" + (selection == null ? "" : " AND (" + selection + ")"), null, null, null,
			"account_name, account_type, group_id");
	}


	public static CopyRecord readRecord(Cursor cursor)
	{
		CopyRecord record = new CopyRecord();
		record.sourceId = cursor.getLong(cursor.getColumnIndexOrThrow("source_id"));
		record.sourceRawId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
		record.photoId = getLong(cursor, "photo_id");
		record.accountName = cursor.getString(cursor.getColumnIndexOrThrow("account_name"));
		record.accountType = cursor.getString(cursor.getColumnIndexOrThrow("account_type"));
		record.groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id"));
		record.destinationRawId = getLong(cursor, "raw_contact_id");
		Long index = getLong(cursor, "destination_index");
		record.destinationIndex = index == null ? null : index.intValue();
		return record;
	}


	private static Long getLong(Cursor cursor, String column)
	{
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(index) ? null : cursor.getLong(index);
	}


	/**
	 * Stores the destination raw contact of a source raw contact.
	 */
	public void updateRecord(long sourceId, String accountName, String accountType, Long rawContactId, boolean done, Integer destinationIndex)
	{
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", rawContactId);
		values.put("done", done ? 1 : 0);
		values.put("destination_index", destinationIndex);
		mDb.update(TABLE, values, "source_id=? AND " + DESTINATION, new String[] { Long.toString(sourceId), accountName, accountType });
	}


	/**
	 * Adds a record for each raw contact of the source accounts.
	 * 
	 * @param merge
	 *            Whether the raw contacts of one contact become one destination raw contact.
	 * @param keepSource
	 *            Whether contacts copied before and contacts of the destination with the same name are updated instead of copied anew.
	 * @param waitForSync
	 *            Whether the records wait for the destination's first sync.
	 * @param overridePhotos
	 *            Whether the photo of a source contact replaces the one of a merged destination contact.
	 */
	public void copyAccounts(Account[] sources, Account destination, boolean merge, boolean keepSource, boolean waitForSync, boolean overridePhotos)
	{
		for (Account source : sources)
		{
			if (destination.equals(source))
			{
				continue;
			}
			List<String> args = new ArrayList<String>();
			Cursor rawContacts = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.CONTACT_ID }, RawContacts.DELETED
				+ "=0 AND " + AccountUtils.selection(source, args), args.toArray(new String[0]), null);
			if (rawContacts == null)
			{
				continue;
			}
			try
			{
				while (rawContacts.moveToNext())
				{
					long sourceId = rawContacts.getLong(0);
					long contactId = rawContacts.getLong(1);
					ContentValues values = new ContentValues();
					values.put("source_id", sourceId);
					values.put("contact_id", contactId);
					values.put("photo_id", photoId(contactId));
					values.put("account_name", destination.name);
					values.put("account_type", destination.type);
					// negative, so the group never names a group of the destination
					values.put("group_id", -2 - (merge ? contactId : sourceId));
					values.put("raw_contact_id", keepSource ? copiedBefore(sourceId, destination) : null);
					values.put("waiting", waitForSync ? 1 : 0);
					values.put("merge", keepSource ? 1 : 0);
					values.put("override_photos", overridePhotos ? 1 : 0);
					mDb.insert(TABLE, null, values);
				}
			}
			finally
			{
				rawContacts.close();
			}
		}
		copyAccount(destination, waitForSync);
	}


	/**
	 * Makes the records of a destination account ready to copy, unless they still wait for a sync: records to merge get the destination
	 * contact of the same name, the photo of which they keep unless photos are overridden.
	 */
	public void copyAccount(Account destination, boolean waitForSync)
	{
		if (waitForSync)
		{
			return;
		}
		String[] destinationArgs = new String[] { destination.name, destination.type };
		ContentValues ready = new ContentValues();
		ready.put("waiting", 0);
		mDb.update(TABLE, ready, "done=0 AND " + DESTINATION, destinationArgs);

		Cursor records = mDb.query(TABLE, new String[] { "_id", "source_id", "raw_contact_id", "override_photos" }, "done=0 AND merge=1 AND "
			+ DESTINATION, destinationArgs, null, null, null);
		try
		{
			while (records.moveToNext())
			{
				Long rawContactId = records.isNull(2) ? null : records.getLong(2);
				ContentValues values = new ContentValues();
				if (rawContactId == null)
				{
					rawContactId = sameName(records.getLong(1), destination);
					values.put("raw_contact_id", rawContactId);
				}
				if (rawContactId != null && records.getInt(3) == 0 && hasPhoto(rawContactId))
				{
					values.putNull("photo_id");
				}
				if (values.size() > 0)
				{
					mDb.update(TABLE, values, "_id=?", new String[] { records.getString(0) });
				}
			}
		}
		finally
		{
			records.close();
		}
	}


	/**
	 * Removes the records of a destination account which have been copied.
	 */
	public void cleanupAccount(Account destination)
	{
		mDb.delete(TABLE, "done=1 AND " + DESTINATION, new String[] { destination.name, destination.type });
	}


	/**
	 * Makes all records ready to copy, waiting for no sync any longer.
	 */
	public void copyContacts()
	{
		for (Account account : getAccounts(true))
		{
			copyAccount(account, false);
		}
	}


	/**
	 * Removes all records which have not been copied yet.
	 */
	public void cleanContacts()
	{
		mDb.delete(TABLE, "done=0", null);
	}


	private Long photoId(long contactId)
	{
		Cursor cursor = mResolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), new String[] { Contacts.PHOTO_ID }, null,
			null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}


	private Long copiedBefore(long sourceId, Account destination)
	{
		Cursor cursor = mDb.query(TABLE, new String[] { "raw_contact_id" }, "source_id=? AND " + DESTINATION, new String[] {
			Long.toString(sourceId), destination.name, destination.type }, null, null, null);
		try
		{
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Returns a raw contact of the destination account with the display name of the source raw contact, <code>null</code> if there is none.
	 */
	private Long sameName(long sourceId, Account destination)
	{
		String name = null;
		Cursor cursor = mResolver.query(Data.CONTENT_URI, new String[] { StructuredName.DISPLAY_NAME }, Data.RAW_CONTACT_ID + "=? AND "
			+ Data.MIMETYPE + "=?", new String[] { Long.toString(sourceId), StructuredName.CONTENT_ITEM_TYPE }, null);
		if (cursor != null)
		{
			try
			{
				name = cursor.moveToFirst() ? cursor.getString(0) : null;
			}
			finally
			{
				cursor.close();
			}
		}
		if (name == null)
		{
			return null;
		}
		List<String> args = new ArrayList<String>();
		args.add(StructuredName.CONTENT_ITEM_TYPE);
		args.add(name);
		cursor = mResolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, Data.MIMETYPE + "=? AND " + StructuredName.DISPLAY_NAME
			+ "=? AND " + RawContacts.DELETED + "=0 AND " + AccountUtils.selection(destination, args), args.toArray(new String[0]), null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			return cursor.moveToFirst() ? cursor.getLong(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}


	private boolean hasPhoto(long rawContactId)
	{
		Cursor cursor = mResolver.query(Data.CONTENT_URI, new String[] { Data._ID }, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND "
			+ Photo.PHOTO + " IS NOT NULL", new String[] { Long.toString(rawContactId), Photo.CONTENT_ITEM_TYPE }, null);
		if (cursor == null)
		{
			return false;
		}
		try
		{
			return cursor.getCount() > 0;
		}
		finally
		{
			cursor.close();
		}
	}
}
