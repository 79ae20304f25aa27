/*
 * Stand-in for Android's own Contacts provider (authority com.android.contacts), which Robolectric does not have. A plain SQLite store
 * with the tables, columns and sync-adapter rules of android.provider.ContactsContract that the project's contacts code uses:
 * raw_contacts, data (a view joined with its raw contact, as the real provider serves it), groups, settings, contacts (one contact per
 * raw contact, no aggregation), contact and display photos. Tests and the start register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Contacts provider stand-in. Rules as the real provider has them: a caller is a sync adapter when the URI has
 * {@link ContactsContract#CALLER_IS_SYNCADAPTER}=true; account_name and account_type query parameters restrict raw contacts, data and
 * groups to that account. Writes of other callers set dirty=1 on the raw contact (data writes: on their raw contact) or group; their
 * deletes only mark the row deleted=1 and dirty=1, sync adapters remove rows for good (a raw contact with its data, a group with its
 * memberships). Each change of a raw contact or its data raises its version, each data update data_version. A photo written to data15
 * is kept as display photo too, whose id goes to data14 (photo_file_id). A structured name inserted without display name gets one
 * made of its parts.
 */
public class ContactsProvider extends ContentProvider
{
	private final static String DATA_OF_ACCOUNT = "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name=? AND account_type=?)";

	private SQLiteOpenHelper mHelper;


	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), "contacts-standin.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data_set TEXT, "
					+ "sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, "
					+ "aggregation_mode INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
				StringBuilder data = new StringBuilder();
				for (int i = 1; i <= 14; ++i)
				{
					data.append("data").append(i).append(" TEXT, ");
				}
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, "
					+ "data_version INTEGER NOT NULL DEFAULT 0, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, " + data
					+ "data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data_set TEXT, "
					+ "sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, "
					+ "title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1, "
					+ "auto_add INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0, "
					+ "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
				db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT, ungrouped_visible INTEGER NOT NULL DEFAULT 0, "
					+ "should_sync INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (account_name, account_type) ON CONFLICT REPLACE)");
				db.execSQL("CREATE TABLE photo_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, photo BLOB)");
				// a contact per raw contact that is not deleted; its photo is the first photo row with data
				String contact = "r._id AS contact_id, (SELECT IFNULL(n.data1, TRIM(IFNULL(n.data2, '') || ' ' || IFNULL(n.data3, ''))) FROM data n "
					+ "WHERE n.raw_contact_id=r._id AND n.mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, "
					+ "(SELECT p._id FROM data p WHERE p.raw_contact_id=r._id AND p.mimetype='" + Photo.CONTENT_ITEM_TYPE
					+ "' AND p.data15 IS NOT NULL) AS photo_id, (SELECT p.data14 FROM data p WHERE p.raw_contact_id=r._id AND p.mimetype='"
					+ Photo.CONTENT_ITEM_TYPE + "' AND p.data15 IS NOT NULL) AS photo_file_id";
				db.execSQL("CREATE VIEW view_raw_contacts AS SELECT *, CASE WHEN deleted=0 THEN _id END AS contact_id FROM raw_contacts");
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.account_name, r.account_type, r.data_set, r.sourceid, r.version, r.dirty, r.deleted, "
					+ "r.starred, r.sync1, r.sync2, r.sync3, r.sync4, " + contact + " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id");
				db.execSQL("CREATE VIEW view_contacts AS SELECT *, CASE WHEN photo_id IS NOT NULL THEN 'content://" + ContactsContract.AUTHORITY
					+ "/contacts/' || _id || '/photo' END AS photo_thumb_uri, CASE WHEN photo_file_id IS NOT NULL THEN 'content://"
					+ ContactsContract.AUTHORITY + "/contacts/' || _id || '/display_photo' END AS photo_uri FROM (SELECT r._id AS _id, r.starred, "
					+ contact + " FROM raw_contacts r WHERE r.deleted=0)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}


	/**
	 * The path segments of a URI: raw_contacts, data, groups, settings, contacts, display_photo or photo_dimensions, then the row id and
	 * a sub-directory (photo, display_photo).
	 */
	private static List<String> path(Uri uri)
	{
		List<String> path = uri.getPathSegments();
		if (path.isEmpty() || !Arrays.asList("raw_contacts", "data", "groups", "settings", "contacts", "display_photo", "photo_dimensions")
			.contains(path.get(0)))
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return path;
	}


	/**
	 * Adds the row id of an item URI and the account of the query parameters to a selection.
	 */
	private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args)
	{
		if (selectionArgs != null)
		{
			args.addAll(Arrays.asList(selectionArgs));
		}
		StringBuilder where = new StringBuilder("(").append(selection == null ? "1" : selection).append(")");
		List<String> path = path(uri);
		if (path.size() >= 2)
		{
			where.append(" AND _id=?");
			args.add(path.get(1));
		}
		String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
		String accountType = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
		if (accountName != null && accountType != null && !"contacts".equals(path.get(0)))
		{
			where.append(" AND ").append("data".equals(path.get(0)) ? DATA_OF_ACCOUNT : "account_name=? AND account_type=?");
			args.add(accountName);
			args.add(accountType);
		}
		return where.toString();
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<String> path = path(uri);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor cursor;
		if ("photo_dimensions".equals(path.get(0)))
		{
			cursor = db.rawQuery("SELECT 720 AS display_max_dim, 96 AS thumbnail_max_dim", null);
		}
		else if ("contacts".equals(path.get(0)) && path.size() == 3)
		{
			// contacts/<id>/photo: the contact's photo data row
			cursor = db.query("view_data", projection, "_id=(SELECT photo_id FROM view_contacts WHERE _id=?)", new String[] { path.get(1) }, null,
				null, sortOrder);
		}
		else
		{
			List<String> args = new ArrayList<>();
			String where = where(uri, selection, selectionArgs, args);
			String table = path.get(0);
			cursor = db.query("groups".equals(table) || "settings".equals(table) ? table : "view_" + table, projection, where, args.toArray(
				new String[0]), null, null, sortOrder);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = path(uri).get(0);
		boolean syncAdapter = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		values = new ContentValues(values);
		if ("raw_contacts".equals(table) || "groups".equals(table))
		{
			if (!values.containsKey(ContactsContract.RawContacts.ACCOUNT_NAME))
			{
				values.put(ContactsContract.RawContacts.ACCOUNT_NAME, uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME));
				values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE));
			}
			if (!syncAdapter)
			{
				values.put(ContactsContract.RawContacts.DIRTY, 1);
			}
		}
		else if ("data".equals(table))
		{
			if (Photo.CONTENT_ITEM_TYPE.equals(values.getAsString(Photo.MIMETYPE)))
			{
				storeDisplayPhoto(db, values);
			}
			else if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Photo.MIMETYPE)) && values.getAsString(StructuredName.DISPLAY_NAME) == null)
			{
				// as Android's provider does, a name without display name gets one made of its parts
				StringBuilder name = new StringBuilder();
				for (String part : new String[] { StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME,
					StructuredName.SUFFIX })
				{
					if (values.getAsString(part) != null)
					{
						name.append(name.length() > 0 ? " " : "").append(values.getAsString(part));
					}
				}
				values.put(StructuredName.DISPLAY_NAME, name.toString());
			}
		}
		else if (!"settings".equals(table))
		{
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		}
		long id = db.insertOrThrow(table, null, values);
		if ("data".equals(table))
		{
			rawContactChanged(db, values.getAsLong(Photo.RAW_CONTACT_ID), syncAdapter);
		}
		notifyChange(syncAdapter);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = path(uri).get(0);
		boolean syncAdapter = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if ("settings".equals(table))
		{
			List<String> args = new ArrayList<>();
			int count = db.update(table, values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
			notifyChange(syncAdapter);
			return count;
		}
		List<long[]> rows = rows(db, uri, selection, selectionArgs);
		for (long[] row : rows)
		{
			ContentValues rowValues = new ContentValues(values);
			if ("data".equals(table))
			{
				if (rowValues.containsKey(Photo.PHOTO) && row[2] == 1)
				{
					storeDisplayPhoto(db, rowValues);
				}
				db.execSQL("UPDATE data SET data_version=data_version+1 WHERE _id=" + row[0]);
				rawContactChanged(db, row[1], syncAdapter);
			}
			else
			{
				if (!syncAdapter)
				{
					rowValues.put(ContactsContract.RawContacts.DIRTY, 1);
				}
				db.execSQL("UPDATE " + table + " SET version=version+1 WHERE _id=" + row[0]);
			}
			db.update(table, rowValues, "_id=" + row[0], null);
		}
		notifyChange(syncAdapter);
		return rows.size();
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = path(uri).get(0);
		boolean syncAdapter = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if ("settings".equals(table))
		{
			List<String> args = new ArrayList<>();
			int count = db.delete(table, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
			notifyChange(syncAdapter);
			return count;
		}
		List<long[]> rows = rows(db, uri, selection, selectionArgs);
		for (long[] row : rows)
		{
			if ("data".equals(table))
			{
				db.delete(table, "_id=" + row[0], null);
				rawContactChanged(db, row[1], syncAdapter);
				continue;
			}
			if ("groups".equals(table))
			{
				// memberships go with their group
				try (Cursor members = db.query("data", new String[] { "raw_contact_id" }, "mimetype=? AND data1=?", new String[] {
					GroupMembership.CONTENT_ITEM_TYPE, Long.toString(row[0]) }, null, null, null))
				{
					while (members.moveToNext())
					{
						rawContactChanged(db, members.getLong(0), syncAdapter);
					}
				}
				db.delete("data", "mimetype=? AND data1=?", new String[] { GroupMembership.CONTENT_ITEM_TYPE, Long.toString(row[0]) });
			}
			if (syncAdapter)
			{
				if ("raw_contacts".equals(table))
				{
					db.delete("data", "raw_contact_id=" + row[0], null);
				}
				db.delete(table, "_id=" + row[0], null);
			}
			else
			{
				db.execSQL("UPDATE " + table + " SET deleted=1, dirty=1 WHERE _id=" + row[0]);
			}
		}
		notifyChange(syncAdapter);
		return rows.size();
	}


	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}


	/**
	 * Reads photos: display_photo/<photo file id>, contacts/<id>/display_photo, contacts/<id>/photo and raw_contacts/<id>/display_photo.
	 * Writing raw_contacts/<id>/display_photo stores the written image as the raw contact's photo when the file is closed.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		List<String> path = path(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try
		{
			File file = File.createTempFile("photo", ".jpg", getContext().getCacheDir());
			if (mode.contains("w"))
			{
				if (!"raw_contacts".equals(path.get(0)))
				{
					throw new FileNotFoundException("Cannot write " + uri);
				}
				long rawContactId = Long.parseLong(path.get(1));
				HandlerThread thread = new HandlerThread("photo-writer");
				thread.start();
				ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode), new Handler(thread.getLooper()),
					error -> {
						try
						{
							writePhoto(rawContactId, Files.readAllBytes(file.toPath()), isSyncAdapter(uri));
						}
						catch (IOException e)
						{
							throw new RuntimeException(e);
						}
						finally
						{
							file.delete();
							thread.quit();
						}
					});
				return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
			}
			byte[] photo = null;
			String sql = "contacts".equals(path.get(0)) && "photo".equals(path.get(path.size() - 1))
				? "SELECT data15 FROM data WHERE _id=(SELECT photo_id FROM view_contacts WHERE _id=?)"
				: "SELECT photo FROM photo_files WHERE _id=" + ("display_photo".equals(path.get(0)) ? "?"
					: "(SELECT photo_file_id FROM view_contacts WHERE _id=?)");
			try (Cursor cursor = db.rawQuery(sql, new String[] { path.get(1) }))
			{
				if (cursor.moveToFirst())
				{
					photo = cursor.getBlob(0);
				}
			}
			if (photo == null)
			{
				file.delete();
				throw new FileNotFoundException("No photo at " + uri);
			}
			try (FileOutputStream out = new FileOutputStream(file))
			{
				out.write(photo);
			}
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			file.delete();
			return new AssetFileDescriptor(fd, 0, photo.length);
		}
		catch (IOException e)
		{
			FileNotFoundException notFound = new FileNotFoundException(e.getMessage());
			notFound.initCause(e);
			throw notFound;
		}
	}


	/**
	 * Stores an image as the photo of a raw contact: in its photo data row, made if there is none.
	 */
	private void writePhoto(long rawContactId, byte[] photo, boolean syncAdapter)
	{
		Uri dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.toString(syncAdapter)).build();
		ContentValues values = new ContentValues();
		values.put(Photo.PHOTO, photo);
		if (update(dataUri, values, "raw_contact_id=? AND mimetype=?", new String[] { Long.toString(rawContactId), Photo.CONTENT_ITEM_TYPE }) == 0)
		{
			values.put(Photo.RAW_CONTACT_ID, rawContactId);
			values.put(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			insert(dataUri, values);
		}
	}


	/**
	 * The _id of each row a selection matches, for data rows also raw_contact_id and 1 for a photo row.
	 */
	private static List<long[]> rows(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs)
	{
		String table = path(uri).get(0);
		if (!Arrays.asList("raw_contacts", "data", "groups").contains(table))
		{
			throw new UnsupportedOperationException("Cannot change " + uri);
		}
		List<String> args = new ArrayList<>();
		String where = where(uri, selection, selectionArgs, args);
		String[] columns = "data".equals(table) ? new String[] { "_id", "raw_contact_id", "mimetype='" + Photo.CONTENT_ITEM_TYPE + "'" }
			: new String[] { "_id", "_id", "0" };
		List<long[]> rows = new ArrayList<>();
		try (Cursor cursor = db.query(table, columns, where, args.toArray(new String[0]), null, null, null))
		{
			while (cursor.moveToNext())
			{
				rows.add(new long[] { cursor.getLong(0), cursor.getLong(1), cursor.getLong(2) });
			}
		}
		return rows;
	}


	/**
	 * Keeps data15 of a photo row as a display photo and puts its id into data14.
	 */
	private static void storeDisplayPhoto(SQLiteDatabase db, ContentValues values)
	{
		byte[] photo = values.getAsByteArray(Photo.PHOTO);
		if (photo == null)
		{
			values.putNull(Photo.PHOTO_FILE_ID);
			return;
		}
		ContentValues file = new ContentValues();
		file.put("photo", photo);
		values.put(Photo.PHOTO_FILE_ID, db.insertOrThrow("photo_files", null, file));
	}


	/**
	 * A change of a data row raises the version of its raw contact and, unless a sync adapter made it, marks it dirty.
	 */
	private static void rawContactChanged(SQLiteDatabase db, Long rawContactId, boolean syncAdapter)
	{
		if (rawContactId != null)
		{
			db.execSQL("UPDATE raw_contacts SET version=version+1" + (syncAdapter ? "" : ", dirty=1") + " WHERE _id=" + rawContactId);
		}
	}


	private void notifyChange(boolean syncAdapter)
	{
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, !syncAdapter);
	}
}
