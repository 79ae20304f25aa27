package org.dmfs.contacts.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The sync adapter's own store. Its table pending_memberships holds the members of groups whose contacts are not (yet) on the phone: group_id,
 * contact_uid, group_type, account_name, account_type. A URI addresses a table by its first path segment.
 */
public class ContactsSyncProvider extends ContentProvider
{
	public final static String AUTHORITY = "org.dmfs.contacts.sync";

	private SQLiteOpenHelper mHelper;


	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), "contactssync.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE pending_memberships (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, contact_uid TEXT, group_type TEXT, "
					+ "account_name TEXT, account_type TEXT)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	/**
	 * @return The content URI of the given table.
	 */
	public Uri getContentUri(String table)
	{
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(table).build();
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return mHelper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values));
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return mHelper.getWritableDatabase().update(uri.getPathSegments().get(0), values, selection, selectionArgs);
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return mHelper.getWritableDatabase().delete(uri.getPathSegments().get(0), selection, selectionArgs);
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
