package org.dmfs.android.contactutils.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.android.contactutils.batch.BatchJob;
import org.dmfs.android.contactutils.batch.Record;
import org.dmfs.android.contactutils.batch.RecordSource;
import org.dmfs.android.contactutils.data.ContactsManager;
import org.dmfs.android.contactutils.data.CopyRecord;
import org.dmfs.android.contactutils.utils.ContactBatchBuilder;
import org.dmfs.android.contactutils.utils.ContactPhotoCopier;
import org.dmfs.log.Log2;

/**
 * Copies batches of records into Android's contact provider.
 * 
 * 
 */
public class ContactCopyExecutor extends BatchJob
{

	/**
	 * Listener that receives the progress of the copy job.
	 * 
	 *
	 */
	public interface ContactCopyExecutorListener
	{

		/**
		 * Gets called when the copy job starts.
		 */
		public void onCopyStart();

		/**
		 * Gets called every time a batch has been copied.
		 * 
		 * @param numberOfCopiedContacts
		 *            The number of records in the copied batch.
		 */
		public void onCopiedContacts(int numberOfCopiedContacts);

		/**
		 * Gets called when the copy job has finished.
		 */
		public void onCopyComplete();
	}

	/** Copies contact photos. */
	private ContactPhotoCopier contactStore;

	/** Content resolver for Android contact provider. */
	private ContentResolver resolver;

	/** Record store. */
	private ContactsManager recordStore;

	/** Listener for updating job states. */
	private ContactCopyExecutorListener listener;

	/**
	 * Helper to create upsert contact batches.
	 */
	private ContactBatchBuilder contactBatchBuilder;

	/**
	 * Creates object to insert contacts records from a source into a destination account.
	 */
	public ContactCopyExecutor(Context context, RecordSource records, ContactCopyExecutorListener listener)
	{
		super(records);
		contactStore = new ContactPhotoCopier(context);
		contactBatchBuilder = new ContactBatchBuilder(context);
		resolver = context.getContentResolver();
		recordStore = new ContactsManager(context);
		this.listener = listener;
	}

	/**
	 * Extracts the raw contact ID from a content provider result.
	 * 
	 * @param result
	 *            A {@link ContentProviderResult} to extract a raw contact ID from.
	 * @return A {@link Long} with the raw contact ID.
	 */
	private Long extractRawContactId(final ContentProviderResult result)
	{
		// Only raw contact insert URIs yield an ID, read from the last path segment. For example,
		// ".../raw_contacts/42" gives 42.
		if (result != null && result.uri != null && result.uri.getPathSegments().get(0).equals(RawContacts.CONTENT_URI.getLastPathSegment()))
		{

			return Long.valueOf(result.uri.getLastPathSegment());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Copies one batch of records into the destination raw contact, copies the photo and updates the record store.
	 * 
	 * @return always <code>false</code>.
	 */
	private boolean copyBatch(final CopyRecord[] batch)
	{

		// The iterator builds each batch from rows with one group ID, so the first record's group
		// and raw contact ID stand for the whole batch.
		Long groupId = firstGroupId(batch);
		Long firstContactId = firstRawId(batch);
		Long rawContactId;
		try
		{

			Map<String, String> merges = new HashMap<String, String>(2);
			merges.put(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO);
			merges.put(GroupMembership.CONTENT_ITEM_TYPE, null);

			// operations for the contact records of this batch which are new or have been modified
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			// results for inserted, updated or unmodified records
			CopyRecord[] results = contactBatchBuilder.prepareRecords(batch, firstContactId);

			if (results != null && results.length > 0)
			{
				firstContactId = firstRawId(results);
				// A missing destination raw ID means a new raw contact is inserted and every data
				// row is added. Otherwise only rows that differ from the loaded data are written.
				boolean first = firstContactId == null;
				Integer toInsertContactIndex = null;
				Map<String, List<ContentValues>> existingContactItems = null;

				// add insert operation to save the new contact
				if (first)
				{
					ContentProviderOperation toInsert = ContactBatchBuilder.newInsertOperation(results);
					if (toInsert != null)
					{
						// keep track of the index it was inserted in the batch
						operations.add(toInsert);
						// The index lets the group membership and data rows refer back to the raw
						// contact created in the same applyBatch. It is also used to read the new
						// ID from the results.
						toInsertContactIndex = operations.size() - 1;

						// add operation to add the new raw contact to the group
						ContentProviderOperation toAddToOrganizerGroup = ContactBatchBuilder.newGroupMembershipOperation(groupId, toInsertContactIndex);
						if (toAddToOrganizerGroup != null)
						{
							operations.add(toAddToOrganizerGroup);
						}
					}
				}
				else
				{
					/*
					 * Load the existing data of the contact to compare it with the incoming rows.
					 */
					existingContactItems = contactBatchBuilder.loadData(firstContactId);
				}

				Cursor it = contactBatchBuilder.queryData(results);
				if (it != null)
				{
					try
					{
						while (it.moveToNext())
						{

							if (first || (existingContactItems != null && ContactBatchBuilder.hasChanged(it, existingContactItems)))
							{
								// add an operation for this data row
								ContentProviderOperation toUpdate = ContactBatchBuilder.newDataOperation(it, merges, firstContactId, toInsertContactIndex);
								if (toUpdate != null)
								{
									operations.add(toUpdate);
								}
							}
						}
					}
					finally
					{
						it.close();
					}
				}

				// apply the operations
				try
				{
					// If applyBatch fails, the batch is left unmarked and is not recorded as
					// copied.
					ContentProviderResult[] addedRawContacts = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
					if (addedRawContacts != null && toInsertContactIndex != null)
					{
						rawContactId = extractRawContactId(addedRawContacts[toInsertContactIndex]);
					}
					else
					{
						rawContactId = firstContactId;
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
					return false;
				}
				catch (OperationApplicationException e)
				{
					e.printStackTrace();
					return false;
				}

				// copy photo until one record succeeds
				recordStore.open();
				// Photos are tried record by record until the first copy succeeds.
				boolean photoCopied = false;
				for (CopyRecord r : results)
				{
					if (!photoCopied && r.photoId != null && rawContactId != null)
					{
						photoCopied = contactStore.copyContactPhoto(r.sourceRawId, rawContactId, true);
					}
				}
				recordStore.close();
			}
			else
			{
				rawContactId = null;
			}

			recordStore.open();

			// Each input record takes the destination index of the result with the same source ID,
			// account name and type. Without a match the index stays null.
			for (CopyRecord c : batch)
			{
				Integer toInsertDestinationContactIndex = null;
				for (CopyRecord r : results != null ? results : new CopyRecord[0])
				{
					if (c.sourceId == r.sourceId && TextUtils.equals(c.accountName, r.accountName) && TextUtils.equals(c.accountType, r.accountType))
					{
						toInsertDestinationContactIndex = r.destinationIndex;
					}
				}

				// The fallback can still be null, for example when a new contact's insert failed.
				if (rawContactId == null)
				{
					rawContactId = firstContactId;
				}
				recordStore.updateRecord(c.sourceId, c.accountName, c.accountType, rawContactId, true, toInsertDestinationContactIndex);
			}
			recordStore.close();

			if (listener != null)
			{
				listener.onCopiedContacts(batch.length);
			}
			Log2.log("ContactCopyExecutor", "copied batch");
		}
		catch (IllegalStateException e)
		{
			Log2.log("ContactCopyExecutor", "Database was modified. Contact copy failed. Move to next batch.");
			return false;
		}
		return false;
	}

	private Long firstRawId(final CopyRecord[] batch)
	{
		if (batch != null && batch.length > 0)
		{
			CopyRecord record = batch[0];
			if (record != null)
			{
				return record.destinationRawId;
			}
		}
		return null;
	}

	/**
	 * Extracts the first group ID from a copy batch.
	 * 
	 * @param batch
	 *            A {@link CopyRecord} array.
	 * @return A {@link Long} with the group record ID or null.
	 */
	private Long firstGroupId(final CopyRecord[] batch)
	{
		// Reads batch[0] without a length check, so the batch must not be empty.
		CopyRecord record = batch[0];
		if (record != null)
		{
			return record.groupId;
		}
		return null;
	}

	/**
	 * Informs the listener that the copy job starts, then runs it.
	 */
	@Override
	public void execute()
	{
		// onCopyStart fires before the first batch is read.
		if (listener != null)
		{
			listener.onCopyStart();
		}
		super.execute();
	}

	@Override
	protected boolean processBatch(Record[] batch)
	{
		Log2.log("ContactCopyExecutor", "copy job started");
		// Every record from the source must be a CopyRecord, or the cast throws.
		CopyRecord[] records = new CopyRecord[batch.length];
		for (int i = 0; i < batch.length; i++)
		{
			records[i] = (CopyRecord) batch[i];
		}
		return copyBatch(records);
	}

	/**
	 * Informs the listener when the job finished.
	 */
	@Override
	protected void onFinished()
	{
		if (listener != null)
		{
			listener.onCopyComplete();
		}
		super.onFinished();
	}

}
