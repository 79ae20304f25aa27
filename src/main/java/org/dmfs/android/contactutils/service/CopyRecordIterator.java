package org.dmfs.android.contactutils.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.dmfs.android.contactutils.batch.Record;
import org.dmfs.android.contactutils.batch.RecordSource;
import org.dmfs.android.contactutils.data.ContactsManager;
import org.dmfs.android.contactutils.data.CopyRecord;

/**
 * Traverses {@link CopyRecord}s. It'll read from the record database and build a batch of records which have the same group ID.
 * 
 * <p>
 * Every call of {@link CopyRecordIterator#hasNext()} will choose the next batch from the current cursor. If no cursor has been retrieved yet or the last batch
 * was the last one it'll execute the query for the records again.<br/>
 * Use {@link CopyRecordIterator#currentBatch()} to retrieve the current batch.
 * </p>
 * 
 * 
 */
public class CopyRecordIterator implements RecordSource
{

	private Cursor cursor;

	private CopyRecord[] records;

	private ContactsManager recordStore;

	public CopyRecordIterator(Context context)
	{
		recordStore = new ContactsManager(context);
	}

	/**
	 * Expects the cursor on the first row of the batch. It collects adjacent rows with the same
	 * group ID, where -1 means no group is set yet. Rows of one group split by another group end
	 * up in separate batches.
	 */
	private CopyRecord[] readBatch(Cursor cursor)
	{
		try
		{
			ArrayList<CopyRecord> loadedRecords = new ArrayList<CopyRecord>(5);
			boolean continueBatching = true;
			long currentGroupId = -1;
			do
			{
				CopyRecord currentRecord = ContactsManager.readRecord(cursor);
				if (currentRecord != null && (currentRecord.groupId == currentGroupId || currentGroupId == -1))
				{
					loadedRecords.add(currentRecord);
					currentGroupId = currentRecord.groupId;
					// At the end of the cursor, the batch ends with the cursor past the last row.
					if (!cursor.moveToNext())
					{
						continueBatching = false;
					}
				}
				else
				{
					// Steps back one row so the moveToNext in the next hasNext lands on the row
					// that ended this batch.
					cursor.moveToPrevious();
					continueBatching = false;
				}
			}
			while (continueBatching);

			// copy the batch into an array
			if (loadedRecords.size() > 0)
			{
				CopyRecord[] fillBatch = new CopyRecord[loadedRecords.size()];
				for (int i = 0; i < loadedRecords.size(); i++)
				{
					fillBatch[i] = loadedRecords.get(i);
				}
				return fillBatch;
			}
		}
		catch (IllegalStateException e)
		{
			Log.e("CopyRecordIterator", "IllegalStateException: database was modified.");
			return null;
		}
		return null;
	}

	public Record[] currentBatch()
	{
		return records;
	}

	@Override
	public boolean hasNext()
	{

		// The query runs lazily, and the store stays open while the cursor lives.
		if (cursor == null)
		{
			recordStore.open();
			cursor = recordStore.queryRecords(null);
		}
		if (cursor.moveToNext())
		{
			records = readBatch(cursor);
			if (records != null)
			{
				return true;
			}
		}
		// When rows run out or a batch fails, the store and cursor are closed and the cursor is
		// cleared. A later hasNext then queries again from the start.
		recordStore.close();
		cursor.close();
		cursor = null;
		return false;
	}

	@Override
	public Object next()
	{
		// Returns the batch loaded by hasNext without advancing.
		return currentBatch();
	}

	@Override
	public void remove()
	{
		// do nothing
	}

}
