package org.dmfs.android.contactutils.utils;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.android.contactutils.data.CopyRecord;

/**
 * Builds the operations that copy a batch of {@link CopyRecord}s, merged into one raw contact of their destination account.
 */
public class ContactBatchBuilder
{
	/**
	 * The data columns that are copied.
	 */
	private final static String[] DATA_COLUMNS = { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
		Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15 };

	private final ContentResolver mResolver;


	public ContactBatchBuilder(Context context)
	{
		mResolver = context.getContentResolver();
	}


	/**
	 * Returns the records of a batch whose source raw contact still exists, each with its index and the destination raw contact
	 * <code>rawId</code>, or none if that has been deleted meanwhile.
	 */
	public CopyRecord[] prepareRecords(CopyRecord[] batch, Long rawId)
	{
		if (rawId != null && !exists(rawId))
		{
			rawId = null;
		}
		List<CopyRecord> results = new ArrayList<CopyRecord>(batch.length);
		for (CopyRecord record : batch)
		{
			if (exists(record.sourceId))
			{
				record.destinationRawId = rawId;
				record.destinationIndex = results.size();
				results.add(record);
			}
		}
		return results.toArray(new CopyRecord[results.size()]);
	}


	private boolean exists(long rawId)
	{
		Cursor cursor = mResolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), new String[] { RawContacts._ID },
			RawContacts.DELETED + "=0", null, null);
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


	/**
	 * Returns an operation that inserts a raw contact into the destination account of the records, <code>null</code> if there are none.
	 */
	public static ContentProviderOperation newInsertOperation(CopyRecord[] records)
	{
		if (records.length == 0)
		{
			return null;
		}
		Account account = new Account(records[0].accountName, records[0].accountType);
		boolean local = AccountUtils.localAccount.equals(account);
		return ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, local ? null : account.name)
			.withValue(RawContacts.ACCOUNT_TYPE, local ? null : account.type).build();
	}


	/**
	 * Returns an operation that adds the raw contact inserted by operation <code>backRefIndex</code> to the group <code>groupId</code>,
	 * <code>null</code> if there is no such group (negative ids stand for none).
	 */
	public static ContentProviderOperation newGroupMembershipOperation(Long groupId, Integer backRefIndex)
	{
		if (groupId == null || groupId < 0 || backRefIndex == null)
		{
			return null;
		}
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(GroupMembership.RAW_CONTACT_ID, backRefIndex)
			.withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE).withValue(GroupMembership.GROUP_ROW_ID, groupId).build();
	}


	/**
	 * Loads the data rows of a raw contact by mime type.
	 */
	public Map<String, List<ContentValues>> loadData(Long rawId)
	{
		Map<String, List<ContentValues>> result = new HashMap<String, List<ContentValues>>();
		Cursor cursor = mResolver.query(Data.CONTENT_URI, DATA_COLUMNS, Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawId) }, null);
		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					List<ContentValues> rows = result.get(cursor.getString(0));
					if (rows == null)
					{
						rows = new ArrayList<ContentValues>();
						result.put(cursor.getString(0), rows);
					}
					rows.add(values(cursor, null));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return result;
	}


	/**
	 * Queries the data rows of the source raw contacts of the records.
	 */
	public Cursor queryData(CopyRecord[] records)
	{
		String[] ids = new String[records.length];
		StringBuilder where = new StringBuilder(Data.RAW_CONTACT_ID).append(" IN (");
		for (int i = 0; i < records.length; ++i)
		{
			ids[i] = Long.toString(records[i].sourceId);
			where.append(i == 0 ? "?" : ",?");
		}
		return mResolver.query(Data.CONTENT_URI, DATA_COLUMNS, where.append(")").toString(), ids, Data.RAW_CONTACT_ID);
	}


	/**
	 * Returns whether the data row at the cursor is missing among the rows of a raw contact.
	 */
	public static boolean hasChanged(Cursor cursor, Map<String, List<ContentValues>> existing)
	{
		List<ContentValues> rows = existing.get(cursor.getString(0));
		if (rows != null)
		{
			ContentValues values = values(cursor, null);
			for (ContentValues row : rows)
			{
				if (same(values, row))
				{
					return false;
				}
			}
		}
		return true;
	}


	private static boolean same(ContentValues a, ContentValues b)
	{
		for (String column : DATA_COLUMNS)
		{
			Object x = a.get(column);
			Object y = b.get(column);
			if (x instanceof byte[] && y instanceof byte[] ? !Arrays.equals((byte[]) x, (byte[]) y) : x == null ? y != null : !x.equals(y))
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Returns an operation that adds the data row at the cursor to the raw contact <code>rawId</code> or the one inserted by operation
	 * <code>backRef</code>. For the mime types in <code>merges</code> only the given column is copied, rows of those mapped to
	 * <code>null</code> are not copied at all (<code>null</code> is returned).
	 */
	public static ContentProviderOperation newDataOperation(Cursor cursor, Map<String, String> merges, Long rawId, Integer backRef)
	{
		String mimeType = cursor.getString(0);
		if (merges.containsKey(mimeType) && merges.get(mimeType) == null || rawId == null && backRef == null)
		{
			return null;
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(values(cursor, merges.get(
			mimeType)));
		return (backRef != null ? builder.withValueBackReference(Data.RAW_CONTACT_ID, backRef) : builder.withValue(Data.RAW_CONTACT_ID, rawId))
			.build();
	}


	/**
	 * Reads the mime type and the data columns (or just <code>column</code>) of the row at the cursor.
	 */
	private static ContentValues values(Cursor cursor, String column)
	{
		ContentValues values = new ContentValues();
		values.put(Data.MIMETYPE, cursor.getString(0));
		for (int i = 1; i < DATA_COLUMNS.length; ++i)
		{
			if (column != null && !column.equals(DATA_COLUMNS[i]))
			{
				continue;
			}
			if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB)
			{
				values.put(DATA_COLUMNS[i], cursor.getBlob(i));
			}
			else if (!cursor.isNull(i))
			{
				values.put(DATA_COLUMNS[i], cursor.getString(i));
			}
		}
		return values;
	}
}
