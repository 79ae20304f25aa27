package org.dmfs.contacts;

import android.accounts.Account;
import android.database.Cursor;

/**
 * Wraps a raw contacts cursor. Column indexes are looked up once here, and each getter falls back
 * to a default (-1, null or false) when its column is absent, so a projection may omit any column.
 */
public class RawContactCursor
{

	private final Cursor mCursor;
	private final int mIdColumn;
	private final int mAcountNameColumn;
	private final int mAcountTypeColumn;
	private final int mNameColumn;
	private final int mInternalAcountNameColumn;
	private final int mInternalAcountTypeColumn;
	private final int mSyncVersionColumn;
	private final int mSourceColumn;
	private final int mSync0Column;
	private final int mSync1Column;
	private final int mSync2Column;
	private final int mSync3Column;
	private final int mSync4Column;
	private final int mSync5Column;
	private final int mSync6Column;
	private final int mSync7Column;
	private final int mSyncedColumn;
	private final int mVisibleColumn;


	/**
	 * Create a new RawContactCursor.
	 * 
	 * @param cursor
	 *            a cursor pointing to a collection of raw contacts fields.
	 */
	public RawContactCursor(Cursor cursor)
	{
		mCursor = cursor;

		// getColumnIndex returns -1 for a column the cursor lacks, which is why every getter tests
		// for a negative index before reading.
		mIdColumn = cursor.getColumnIndex("_id");
		mAcountNameColumn = cursor.getColumnIndex("account_name");
		mAcountTypeColumn = cursor.getColumnIndex("account_type");
		mNameColumn = cursor.getColumnIndex("name");
		mInternalAcountNameColumn = cursor.getColumnIndex("_account_name");
		mInternalAcountTypeColumn = cursor.getColumnIndex("_account_type");
		mSourceColumn = cursor.getColumnIndex("source");
		mSyncVersionColumn = cursor.getColumnIndex("sync_version");
		mSync0Column = cursor.getColumnIndex("sync0");
		mSync1Column = cursor.getColumnIndex("sync1");
		mSync2Column = cursor.getColumnIndex("sync2");
		mSync3Column = cursor.getColumnIndex("sync3");
		mSync4Column = cursor.getColumnIndex("sync4");
		mSync5Column = cursor.getColumnIndex("sync5");
		mSync6Column = cursor.getColumnIndex("sync6");
		mSync7Column = cursor.getColumnIndex("sync7");
		mSyncedColumn = cursor.getColumnIndex("synced");
		mVisibleColumn = cursor.getColumnIndex("visible");
	}


	/**
	 * @return <code>true</code> if the Cursor provides another raw contact.
	 */
	public boolean hasRow()
	{
		return !mCursor.isLast() && !mCursor.isAfterLast();
	}


	/**
	 * Move the cursor forward.
	 */
	public void moveToNext()
	{
		mCursor.moveToNext();
	}


	/**
	 * @return the raw contact's id
	 */
	public int getId()
	{
		return mIdColumn < 0 ? -1 : mCursor.getInt(mIdColumn);
	}


	/**
	 * @return the account that this raw contact belongs to
	 */
	public Account getAccount()
	{
		Account account = null;

		// The account is read from _account_name/_account_type, not account_name/account_type. It
		// is null unless both columns exist and both values are non-null.
		if (mInternalAcountNameColumn >= 0 && mInternalAcountTypeColumn >= 0)
		{
			String type = mCursor.getString(mInternalAcountTypeColumn);
			String name = mCursor.getString(mInternalAcountNameColumn);
			if (name != null && type != null)
			{
				account = new Account(name, type);
			}
		}

		return account;
	}


	/**
	 * @return the raw contact's source property
	 */
	public String getSource()
	{
		return mSourceColumn < 0 ? null : mCursor.getString(mSourceColumn);
	}


	/**
	 * @return the raw contact's SYNC_VERSION property
	 */
	public String getSyncVersion()
	{
		return mSyncVersionColumn < 0 ? null : mCursor.getString(mSyncVersionColumn);
	}


	/**
	 * @return <code>true</code> if the raw contact has the SYNCED flag set
	 */
	public boolean isSynced()
	{
		// Any nonzero value counts as synced.
		return mSyncedColumn < 0 ? false : mCursor.getInt(mSyncedColumn) != 0;
	}


	public void close()
	{
		// Closes the wrapped cursor, so this object can no longer be read afterwards.
		mCursor.close();
	}
}
