/*
 * Keeps a per-account list of URI strings in a SQLite database created by ResourceDatabaseHelper.
 * The constructor finds or inserts the account row and keeps its id, which addUri, removeUri and
 * hasUri use to scope their rows in the resources table. hasUri loads the hash codes of all stored
 * URIs into an in-memory set on first use, so a URI with an unknown hash is answered without a
 * per-URI query. Once that set is loaded, addUri and removeUri also add or remove hashes in it.
 * close closes the database.
 */
package org.dmfs.android.syncutils;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * A simple class to store resources associated with an account.
 * 
 */
public final class AccountResourceStore
{
	private static final String[] ID_PROJECTION = { "_id" };
	private static final String[] URI_HASH_PROJECTION = { "uri_hash" };
	private final SQLiteDatabase database;
	private final ContentValues values = new ContentValues();
	private final long accountId;
	private Set<Integer> uriHashes = null;


	public AccountResourceStore(Context context, String databaseKey, String databaseHint, Account account)
	{
		database = new ResourceDatabaseHelper(context, (databaseKey + databaseHint + ".db").replaceAll(":/", "_")).getWritableDatabase();

		// get account ID
		long id = -1;
		Cursor cursor = null;
		try
		{
			// Limit "1" returns at most one row, so only the first matching account is used.
			cursor = database.query("accounts", ID_PROJECTION, "name = ? AND type = ?", new String[] { account.name, account.type }, null, null, null, "1");
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				id = cursor.getLong(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// if the account doesn't exist in the database create it
		if (id < 0)
		{
			// A negative id means no row was found; insert returns the new row id.
			values.put("name", account.name);
			values.put("type", account.type);

			id = database.insert("accounts", null, values);

			// The same ContentValues is reused by addUri, so the account keys are cleared here.
			values.clear();
		}

		accountId = id;
	}


	private Set<Integer> queryUriHashes()
	{
		Set<Integer> result;
		Cursor cursor = null;
		try
		{
			cursor = database.query("resources", URI_HASH_PROJECTION, "account = ?", new String[] { Long.toString(accountId) }, null, null, null);
			// A null cursor leaves uriHashes null, so hasUri queries the database directly and
			// retries loading on its next call.
			if (cursor == null)
			{
				return null;
			}
			result = new HashSet<Integer>(Math.max(cursor.getCount(), 64));

			while (cursor.moveToNext())
			{
				result.add(cursor.getInt(0));
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}


	public void close()
	{
		database.close();
	}


	public void addUri(String uri)
	{
		values.put("account", accountId);
		values.put("uri", uri);
		// Storing String.hashCode lets queryUriHashes rebuild the set from the table alone.
		values.put("uri_hash", uri.hashCode());

		database.insert("resources", null, values);

		if (uriHashes != null)
		{
			uriHashes.add(uri.hashCode());
		}
	}


	public void removeUri(String uri)
	{
		if (uriHashes != null)
		{
			uriHashes.remove(uri.hashCode());
		}

		database.delete("resources", "account = ? AND uri = ?", new String[] { Long.toString(accountId), uri });
	}


	public boolean hasUri(String uri)
	{
		if (uriHashes == null)
		{
			uriHashes = queryUriHashes();
		}

		// an unknown hash means the uri is not stored, a known hash still needs to be checked in the database
		if (uriHashes != null && !uriHashes.contains(uri.hashCode()))
		{
			return false;
		}

		Cursor cursor = null;
		try
		{
			// Different strings can share a hash, so the exact uri is checked here.
			cursor = database.query("resources", null, "account = ? AND uri = ?", new String[] { Long.toString(accountId), uri }, null, null, null, "1");
			return cursor != null && cursor.getCount() > 0;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

}
