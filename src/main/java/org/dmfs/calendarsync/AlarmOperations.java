/*
 * Builds insert and delete operations for event reminder rows and appends them to a shared
 * BatchOperations. Every operation targets the reminders URI, tagged with the account and the
 * sync-adapter flag. Callers build an operation, may add values to the returned builder, then call
 * commit(). commit() adds the operation to the batch and records its index, so a later delete can
 * refer to a row inserted earlier in the same batch.
 */
package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.io.IOException;

import compat.calendar.provider.CalendarContractCompat;
import org.dmfs.contacts.BatchOperations;

/**
 * Builds the content provider operations for the alarms of an event.
 */
public class AlarmOperations
{

	private ContentProviderOperation.Builder builder;
	private final Uri uri;
	private final BatchOperations batch;

	/**
	 * Existing row to target, or -1 when none; buildInsert refuses to run while it is set.
	 */
	private long alarmId;
	/**
	 * Batch index of the last committed operation, -1 before any commit.
	 */
	private int lastOperationIndex = -1;
	/**
	 * Batch index of the operation that inserts the parent event, -1 when the event's row id is
	 * known.
	 */
	private int eventBackReference = -1;

	private final long eventId;


	protected AlarmOperations(String accountName, String accountType, long eventId, long alarmId, BatchOperations batchOperations)
	{
		this.batch = batchOperations;
		this.uri = CalendarContractCompat.Reminders.CONTENT_URI.buildUpon()
			.appendQueryParameter(CalendarContractCompat.Calendars.ACCOUNT_NAME, accountName)
			.appendQueryParameter(CalendarContractCompat.Calendars.ACCOUNT_TYPE, accountType)
			.appendQueryParameter("caller_is_syncadapter", "true")
			.build();

		this.eventId = eventId;
		this.alarmId = alarmId;
	}


	protected AlarmOperations(String accountName, String accountType, long eventId, BatchOperations batchOperations)
	{
		this(accountName, accountType, eventId, -1, batchOperations);
	}


	/**
	 * Targets the stored alarm id when set, else the row made by the last committed operation,
	 * else throws. The id is cleared afterwards so an update can call buildInsert right after,
	 * which would otherwise throw "reference already set".
	 */
	public ContentProviderOperation.Builder buildDelete() throws IOException
	{
		builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
		if (this.alarmId != -1)
		{
			// dirty row reference, delete it
			builder.withSelection("_id=?", new String[] { String.valueOf(this.alarmId) });
		}
		else if (this.lastOperationIndex != -1)
		{
			// new row is about to be inserted an back referenced, delete that one
			builder.withSelection("_id=?", new String[] { "-1" });
			// The back reference replaces selection argument 0 with the id produced by the
			// operation at lastOperationIndex, so the placeholder "-1" is not what selects the
			// row.
			builder.withSelectionBackReference(0, this.lastOperationIndex);
		}
		else
		{
			throw new IOException("No alarm to remove set!");
		}

		// reset alarm ID
		alarmId = -1;

		return builder;

	}


	public ContentProviderOperation.Builder buildInsert(int minutes, int method) throws IOException
	{
		if (this.alarmId != -1)
		{
			throw new IOException("reference already set");
		}

		builder = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);

		if (this.eventBackReference == -1)
		{
			// Without a back reference the known event id is written directly. Otherwise event_id
			// is filled from the event's insert result: after setEventBackReference(3) it takes
			// the id created by batch operation 3.
			builder.withValue("event_id", this.eventId);
		}
		else
		{
			builder.withValueBackReference("event_id", this.eventBackReference);
		}
		builder.withValue("minutes", minutes);
		builder.withValue("method", method);

		return builder;
	}


	/**
	 * Set the back reference index of the event operation.
	 */
	protected void setEventBackReference(int backReference)
	{
		this.eventBackReference = backReference;
	}


	/**
	 * Set the ID of the Alarm to do operations on.
	 */
	protected void setAlarmId(long alarmId)
	{
		this.alarmId = alarmId;
	}


	public void commit()
	{
		// Must follow a build call, since it adds whatever builder was built last; if the batch
		// holds 5 operations afterwards, lastOperationIndex becomes 4.
		batch.addOperation(builder.build());
		lastOperationIndex = batch.count() - 1;
	}

}
