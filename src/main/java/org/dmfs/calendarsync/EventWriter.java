/*
 * Queues content provider operations for one event and its extended properties into a shared
 * BatchOperations batch, using account-scoped sync-adapter URIs. The event is addressed by row id
 * when known, else by a back reference to an earlier operation in the batch, or, for updates, by
 * the encoded source key. A caller gets a builder from insertOperation, updateOperation or
 * deleteOperation, may add values to it, then calls commit, which appends it to the batch and
 * records its index as the back reference that later property inserts and operations use.
 */
package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;

import compat.calendar.provider.CalendarContractCompat;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.log.Log2;

/**
 * Writes an event to the content provider.
 */
public class EventWriter
{

	protected final BatchOperations batch;

	private ContentProviderOperation.Builder operationBuilder;

	private final long calendarId;

	private final long eventId;

	/**
	 * Index within the batch of the operation whose result identifies the event; -1 while unknown.
	 */
	private int backRef = -1;
	private final Uri entriesUri;
	private final Uri dataUri;

	private final String accountName;

	private final String accountType;

	private String sourceKey = null;

	/**
	 * Both URIs carry the account and caller_is_syncadapter so the provider treats the writes as
	 * coming from a sync adapter.
	 */
	protected EventWriter(String accountName, String accountType, long eventId, long calendarId, BatchOperations batch)
	{
		this.batch = batch;
		this.accountName = accountName;
		this.accountType = accountType;
		entriesUri = CalendarContractCompat.Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContractCompat.Calendars.ACCOUNT_NAME, this.accountName)
				.appendQueryParameter(CalendarContractCompat.Calendars.ACCOUNT_TYPE, this.accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
		dataUri = CalendarContractCompat.ExtendedProperties.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContractCompat.Calendars.ACCOUNT_NAME, this.accountName)
				.appendQueryParameter(CalendarContractCompat.Calendars.ACCOUNT_TYPE, this.accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
		this.calendarId = calendarId;
		this.eventId = eventId;
	}

	/**
	 * A writer made this way has no row id, so updateOperation selects the row by the encoded
	 * source.
	 */
	public EventWriter(String accountName, String accountType, String source, long calendarId, BatchOperations batch)
	{
		this(accountName, accountType, -1, calendarId, batch);
		this.sourceKey = source;
	}

	private Uri dataItemUri(long dataId)
	{
		return ContentUris.withAppendedId(dataUri, dataId);
	}

	public long addProperty(String name, String value)
	{
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(dataUri);
		// Links the property by row id, else by back reference; with neither the insert carries no
		// event_id. Always returns -1 since the new row id is known only after the batch runs.
		if (eventId != -1)
		{
			b.withValue("event_id", eventId);
		}
		else if (backRef != -1)
		{
			b.withValueBackReference("event_id", backRef);
		}
		b.withValue("name", name);
		b.withValue("value", value);
		batch.addOperation(b.build());
		return -1;
	}

	/**
	 * Remove an event from the content provider.
	 *
	 * @return The created Builder.
	 * @throws IOException
	 */
	public ContentProviderOperation.Builder deleteOperation() throws IOException
	{
		Log2.verbose("org.dmfs.calendar.EventEditor", "removing event from db " + eventId);

		operationBuilder = ContentProviderOperation.newDelete(entriesUri).withYieldAllowed(true);

		if (eventId != -1)
		{
			// delete by specifying the row-id
			operationBuilder.withSelection(BaseColumns._ID + "=?", new String[]
			{ String.valueOf(eventId) });
		}
		else if (backRef != -1)
		{
			// delete by result of previous operation, add a placeholder for the selection that will be set up as soon as the previous operation is committed
			operationBuilder.withSelection(BaseColumns._ID + "=?", new String[]
			{ String.valueOf(-1) });
			// The placeholder -1 in selection argument 0 is replaced with the result of the
			// referenced operation when the batch is applied.
			operationBuilder.withSelectionBackReference(0, backRef);
		}
		else
		{
			throw new IOException("No contact to update set!");
		}

		return operationBuilder;
	}

	public ContentProviderOperation.Builder insertOperation(String source, String title, boolean customEId) throws IOException
	{
		// Refuses once an id or back reference exists, so after commit the same writer cannot
		// insert a second event.
		if (eventId != -1 || backRef != -1)
		{
			throw new IOException("reference already set");
		}

		operationBuilder = ContentProviderOperation.newInsert(entriesUri).withYieldAllowed(true);

		// only create these entries when creating entries directly, with a sync-adapter they shouldn't be set
		if (!CalendarContractCompat.CALLER_IS_SYNCADAPTER_SUPPORTED)
		{
			// Account columns are written directly only when the sync-adapter query parameter is
			// unsupported.
			operationBuilder.withValue(CalendarContractCompat.Calendars.ACCOUNT_TYPE, accountType);
			operationBuilder.withValue(CalendarContractCompat.Calendars.ACCOUNT_NAME, accountName);
		}

		if (source != null)
		{
			// customEId chooses SYNC_ID over _sync_id; the source is stored as URL-safe Base64
			// without line breaks, the form EventEntity2 decodes.
			operationBuilder.withValue(customEId ? CalendarContractCompat.Events.SYNC_ID : "_sync_id",
					Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		}

		operationBuilder.withValue(CalendarContractCompat.Events.SYNC_DATA, title);
		operationBuilder.withValue("calendar_id", calendarId);
		// Clearing DIRTY keeps the written row from being read back as a local change.
		operationBuilder.withValue(CalendarContractCompat.Events.DIRTY, 0);

		return operationBuilder;
	}

	public void deleteProperty(long rowId)
	{
		ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(dataItemUri(rowId));
		batch.addOperation(b.build());
	}

	public void updateProperty(long rowId, String name, String value)
	{
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(dataItemUri(rowId));
		b.withValue("name", name);
		b.withValue("value", value);
		batch.addOperation(b.build());
	}

	/**
	 * Update an existing event in the content provider.
	 *
	 * @return The created Builder.
	 * @throws IOException
	 */
	public ContentProviderOperation.Builder updateOperation(String source, String title, boolean customEId) throws IOException
	{
		// The target is chosen in order: row id, then back reference, then stored source key.
		if (eventId != -1)
		{
			// update by specifying the event id
			Log2.verbose("org.dmfs.calendar.EventEditor", "update by id " + eventId + " " + source);
			operationBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(entriesUri, eventId)).withYieldAllowed(true);
			// batch.count() before adding is the index this operation will get, so backRef is
			// valid even before commit.
			backRef = batch.count();
		}
		else if (backRef != -1)
		{
			// update by result of previous update, add a placeholder for the selection that will be set up as soon as the previous operation is committed
			operationBuilder = ContentProviderOperation.newUpdate(entriesUri).withYieldAllowed(true);
			operationBuilder.withSelection(BaseColumns._ID + "=?", new String[]
			{ String.valueOf(-1) });
			operationBuilder.withSelectionBackReference(0, backRef);
		}
		else if (!TextUtils.isEmpty(sourceKey))
		{
			operationBuilder = ContentProviderOperation.newUpdate(entriesUri).withYieldAllowed(true);
			Log2.verbose("org.dmfs.calendar.EventEditor", "update by source");
			// The selection encodes the stored sourceKey, so the existing row is found even if
			// the source changes.
			operationBuilder.withSelection((customEId ? CalendarContractCompat.Events.SYNC_ID : "_sync_id") + "=?",
					new String[]
					{ Base64.encodeToString(sourceKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) });
			// Same reasoning as the update by id: the next index in the batch is this operation's.
			backRef = batch.count();
		}
		else
		{
			throw new IOException("No event to update set!");
		}

		// An empty source or title leaves that column as it is.
		if (!TextUtils.isEmpty(source))
		{
			operationBuilder.withValue(customEId ? CalendarContractCompat.Events.SYNC_ID : "_sync_id",
					Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
		}

		if (!TextUtils.isEmpty(title))
		{
			operationBuilder.withValue(CalendarContractCompat.Events.SYNC_DATA, title);
		}

		operationBuilder.withValue(CalendarContractCompat.Events.DIRTY, 0);

		return operationBuilder;
	}

	/**
	 * Must follow one of the operation methods, since it builds the last builder they set; a batch
	 * holding 3 operations gives backRef 3 after the append.
	 */
	public void commit()
	{
		batch.addOperation(operationBuilder.build());
		backRef = batch.count() - 1;
	}

	public int getBackRef()
	{
		return backRef;
	}

}
