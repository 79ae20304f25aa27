/*
 * Queues ContentProviderOperations that create, change or delete one raw contact and its data rows
 * in a shared BatchOperations, without executing them. The raw contact is addressed by its row id,
 * by a back reference to the index of the insert it queued itself, or by its source id encoded as
 * URL-safe Base64, tried in that order; -1 marks an unset id or index. Data builders are kept one
 * per MIME type key, so repeated requests for a type return the same builder. applyBuilder adds
 * that builder to the batch once and later replaces that entry with a fresh build.
 */
package org.dmfs.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import org.dmfs.log.Log2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RawContactEditor
{

	protected RawContactEditor(Account account, BatchOperations batch)
	{
		// Without an id or source id, insertRawContact must run before newDataBuilder or
		// getOrCreateBuilder with -1; otherwise those throw IOException.
		this(account, -1, batch);
	}

	protected RawContactEditor(Account account, long rawContactId, BatchOperations batch)
	{
		this.batch = batch;
		this.account = account;
		rawContactsUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		dataUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.rawContactId = rawContactId;
	}


	/**
	 * An editor built this way can update or delete the raw contact by source id, but it cannot
	 * insert data rows unless insertRawContact runs first, because newDataBuilder needs an id or a
	 * back reference.
	 */
	public RawContactEditor(Account account, String sourceId, BatchOperations batch)
	{
		this(account, -1, batch);
		m_sourceId = sourceId;
	}


	/**
	 * Index in the batch of the operation whose result is this raw contact's id, or -1. It is set
	 * by insertRawContact, and by updateRawContact on an editor that has an id.
	 */
	private int rawContactBackRef = -1;

	private final Account account;
	private final Uri rawContactsUri;
	private final Uri dataUri;
	private final long rawContactId;
	private final BatchOperations batch;
	private String m_sourceId = null;

	/**
	 * Keyed by MIME type, with one pending builder per key; the first one added wins.
	 */
	private final Map<String, PendingOperation> pendingOperations = new HashMap<String, PendingOperation>();


	/**
	 * Adds a pending operation.
	 */
	private void addPending(String mimeType, Builder builder)
	{
		// An existing entry is left untouched, so a second builder for the same key is never
		// tracked.
		if (!pendingOperations.containsKey(mimeType))
		{
			PendingOperation pendingOperation = new PendingOperation();
			pendingOperation.builder = builder;
			pendingOperation.resultIndex = -1;
			pendingOperations.put(mimeType, pendingOperation);
		}
	}


	/**
	 * Matches by identity, so only the exact builder object handed out by this editor is found;
	 * the search is linear over all pending entries.
	 */
	private PendingOperation findPending(Builder builder)
	{
		for (String p : pendingOperations.keySet())
		{
			if (pendingOperations.get(p).builder == builder)
			{
				return pendingOperations.get(p);
			}
		}
		return null;
	}

	/**
	 * Same account and sync adapter parameters as dataUri, with the data row id appended as the
	 * last path segment.
	 */
	private final Uri buildDataUri(long dataId)
	{
		return ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
			.appendEncodedPath(String.valueOf(dataId)).build();
	}


	private class PendingOperation
	{
		public Builder builder;
		/**
		 * Stays -1 until applyBuilder first adds the operation, then holds the batch position of
		 * that operation.
		 */
		public int resultIndex;
	}


	/**
	 * Finds an operation builder for a given data id or a new operation builder if the data ID doesn't exist.
	 * 
	 * @param dataId
	 *            the data id. Use -1 to add a new item.
	 * @param mimeType
	 *            the key used to identify pending operations
	 * @return a Builder to update the existing data or insert a new one
	 * @throws IOException
	 */
	public Builder getOrCreateBuilder(long dataId, String mimeType) throws IOException
	{
		// if there is already a pending operation return it, otherwise create a new operation
		if (pendingOperations.containsKey(mimeType))
		{
			// An existing builder for the key is returned even when dataId differs from the one it
			// was created for.
			return pendingOperations.get(mimeType).builder;
		}

		if (dataId != -1)
		{
			// A known data id becomes an update of that row, while -1 becomes an insert tied to
			// the raw contact.
			Builder builder = newUpdateBuilder(dataId);
			addPending(mimeType, builder);
			return builder;
		}
		else
		{
			// otherwise just create a new item
			Builder builder = newDataBuilder();
			addPending(mimeType, builder);
			return builder;
		}
	}


	public Builder getOrCreateBuilder(String mimeType) throws IOException
	{
		// if there is already a pending operation return it
		if (pendingOperations.containsKey(mimeType))
		{
			return pendingOperations.get(mimeType).builder;
		}

		// otherwise just create a new item
		Builder builder = newDataBuilder();
		addPending(mimeType, builder);
		return builder;
	}


	/**
	 * Deletes the raw contact.
	 * 
	 * @throws IOException
	 */
	public void deleteRawContact() throws IOException
	{
		Builder builder = null;
		// The id takes precedence over the back reference, which takes precedence over the source
		// id.
		if (rawContactId != -1)
		{
			Uri targetUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.appendEncodedPath(String.valueOf(rawContactId)).build();
			builder = ContentProviderOperation.newDelete(targetUri).withYieldAllowed(true);
		}
		else if (rawContactBackRef != -1)
		{
			builder = ContentProviderOperation.newDelete(rawContactsUri).withYieldAllowed(true);
			// The -1 argument is only a placeholder: withSelectionBackReference replaces selection
			// argument 0 with the result of the operation at rawContactBackRef, which for the
			// queued insert is the new row id.
			builder.withSelection(RawContacts._ID + "=?", new String[] { "-1" });
			builder.withSelectionBackReference(0, rawContactBackRef);
		}
		else if (!TextUtils.isEmpty(m_sourceId))
		{
			builder = ContentProviderOperation.newDelete(rawContactsUri).withYieldAllowed(true);
			// Encoded the same way as on insert, so the selection matches the stored SOURCE_ID.
			builder.withSelection(RawContacts.SOURCE_ID + "=?", new String[] { Base64.encodeToString(m_sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) });
		}
		else
		{
			throw new IOException("No contact to update set!");
		}
		batch.addOperation(builder.build());
	}


	/**
	 * Deletes a Data item by its ID.
	 * 
	 * @param dataId
	 *            the ID of the data to delete.
	 */
	public void deleteData(long dataId)
	{
		// Queued without a yield point, unlike the raw contact operations.
		Builder builder = ContentProviderOperation.newDelete(buildDataUri(dataId));
		batch.addOperation(builder.build());
	}


	/**
	 * Applies a pending builder. This method makes sure that only one operation per builder is added. After this method was called for a builder, it updates its
	 * entry if called again.
	 * 
	 * @param builder
	 *            the builder to apply.
	 */
	public void applyBuilder(Builder builder)
	{
		// Builders handed out by getOrCreateBuilder are tracked, so calling again after edits
		// rebuilds and overwrites the same batch slot instead of adding a duplicate. For example,
		// in a batch of 7 operations the first call stores 7 and appends, and a later call
		// replaces entry 7.
		PendingOperation pendingOperation = findPending(builder);
		if (pendingOperation != null)
		{
			if (pendingOperation.resultIndex == -1)
			{
				pendingOperation.resultIndex = batch.count();
				batch.addOperation(pendingOperation.builder.build());
			}
			else
			{
				batch.setOperation(pendingOperation.resultIndex, pendingOperation.builder.build());
			}
		}
		else
		{
			// An untracked builder is appended on every call.
			batch.addOperation(builder.build());
		}
	}


	/**
	 * Inserts a new raw contact with the given source id, etag and sync version.
	 */
	protected void insertRawContact(String sourceID, String etag, String syncVersion, boolean aggregation_enabled) throws IOException
	{
		// An editor addresses a single raw contact, so inserting is refused once an id or back
		// reference exists.
		if (rawContactId != -1 || rawContactBackRef != -1)
		{
			throw new IOException("reference already set");
		}

		Builder cpo_builder = ContentProviderOperation.newInsert(rawContactsUri).withYieldAllowed(true);

		cpo_builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
		cpo_builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
		// The source id's bytes in the platform default charset, encoded as URL-safe Base64
		// without line breaks.
		cpo_builder.withValue(RawContacts.SOURCE_ID, Base64.encodeToString(sourceID.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		cpo_builder.withValue(RawContacts.SYNC1, etag);
		// Default mode lets the provider aggregate the contact, while suspended keeps it out of
		// automatic aggregation.
		cpo_builder.withValue(RawContacts.AGGREGATION_MODE, (aggregation_enabled ? RawContacts.AGGREGATION_MODE_DEFAULT : RawContacts.AGGREGATION_MODE_SUSPENDED));

		// SYNC2 is left unset when no sync version is given.
		if (!TextUtils.isEmpty(syncVersion))
		{
			cpo_builder.withValue(RawContacts.SYNC2, syncVersion);
		}

		batch.addOperation(cpo_builder.build());

		// Index of the insert just added. For example, in a batch of 5 operations the insert lands
		// at 5, and later data inserts reference that index to get the new id.
		rawContactBackRef = batch.count() - 1;
		// Logs only the part of the source id after its last slash.
		Log2.log("org.dmfs.contacts.ContactEditor", "create in db " + (sourceID == null ? null : sourceID.substring(sourceID.lastIndexOf('/') + 1)));
	}


	public Builder newDataBuilder() throws IOException
	{
		Builder builder = ContentProviderOperation.newInsert(dataUri);
		// A known raw contact id is written directly; otherwise the id is taken from the result of
		// the queued insert through a value back reference.
		if (rawContactId != -1)
		{
			builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
		}
		else if (rawContactBackRef != -1)
		{
			builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactBackRef);
		}
		else
		{
			throw new IOException("No contact to update set!");
		}
		return builder;
	}


	public Builder newUpdateBuilder(long dataId)
	{
		Uri targetUri = buildDataUri(dataId);
		return ContentProviderOperation.newUpdate(targetUri);
	}


	public void updateRawContact(String sourceID, String etag, String syncVersion, boolean aggregation_enabled) throws IOException
	{
		Builder cpo_builder = null;
		if (rawContactId != -1)
		{
			Uri targetUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.appendEncodedPath(String.valueOf(rawContactId)).build();
			cpo_builder = ContentProviderOperation.newUpdate(targetUri).withYieldAllowed(true);
			Log2.log("org.dmfs.contacts.ContactEditor", "update by id " + rawContactId + " " + (sourceID == null ? null : sourceID.substring(sourceID.lastIndexOf('/') + 1)));
			// Records the index this update will occupy. Because rawContactId is checked first
			// everywhere, data builders and deletes on this editor still use the id, and
			// insertRawContact refuses afterwards.
			rawContactBackRef = batch.count();
		}
		else if (rawContactBackRef != -1)
		{
			cpo_builder = ContentProviderOperation.newUpdate(rawContactsUri).withYieldAllowed(true);
			Log2.log("org.dmfs.contacts.ContactEditor", "update by backref");
			// Same placeholder scheme as in deleteRawContact: argument 0 becomes the result of the
			// queued insert.
			cpo_builder.withSelection(RawContacts._ID + "=?", new String[] { "-1" });
			cpo_builder.withSelectionBackReference(0, rawContactBackRef);
		}
		else if (!TextUtils.isEmpty(m_sourceId))
		{
			cpo_builder = ContentProviderOperation.newUpdate(rawContactsUri).withYieldAllowed(true);
			Log2.log("org.dmfs.contacts.ContactEditor", "update by source");
			cpo_builder.withSelection(RawContacts.SOURCE_ID + "=?", new String[] { Base64.encodeToString(m_sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) });
			// An update yields a row count, not a row id, so it cannot serve as a back reference.
		}
		else
		{
			throw new IOException("No contact to update set!");
		}

		// Source id, etag and sync version overwrite stored values only when non-empty, while
		// DIRTY and DELETED are always reset to 0 and the aggregation mode is always set.
		if (!TextUtils.isEmpty(sourceID))
		{
			cpo_builder.withValue(RawContacts.SOURCE_ID, Base64.encodeToString(sourceID.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		}

		if (!TextUtils.isEmpty(etag))
		{
			cpo_builder.withValue(RawContacts.SYNC1, etag);
		}

		if (!TextUtils.isEmpty(syncVersion))
		{
			cpo_builder.withValue(RawContacts.SYNC2, syncVersion);
		}

		cpo_builder.withValue(RawContacts.DIRTY, 0);
		cpo_builder.withValue(RawContacts.AGGREGATION_MODE, (aggregation_enabled ? RawContacts.AGGREGATION_MODE_DEFAULT : RawContacts.AGGREGATION_MODE_SUSPENDED));
		cpo_builder.withValue(RawContacts.DELETED, 0);
		batch.addOperation(cpo_builder.build());
	}
}
