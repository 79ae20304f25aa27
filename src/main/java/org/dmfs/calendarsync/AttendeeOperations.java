package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.io.IOException;

import compat.calendar.provider.CalendarContractCompat;
import org.dmfs.contacts.BatchOperations;

/**
 * Builds the content provider operations for the attendees of an event.
 */
public class AttendeeOperations
{

	/**
	 * Last built operation, so commit() needs a buildInsert or buildDelete before it.
	 */
	private ContentProviderOperation.Builder builder;
	private final Uri uri;
	private final BatchOperations batch;

	/**
	 * -1 means no existing row. buildInsert throws while this is set, and buildDelete resets it.
	 */
	private long attendeeId;
	/**
	 * Batch index of the last committed operation, so a row inserted earlier in the same batch can
	 * be deleted by back reference.
	 */
	private int lastOperationIndex = -1;
	private int eventBackReference = -1;

	private final long eventId;


	/**
	 * Create a new attendee operation instance.
	 * 
	 * @param accountName
	 *            The account name.
	 * @param accountType
	 *            The account type.
	 * @param eventId
	 *            The device calendar event id.
	 * @param attendeeId
	 *            The device calendar attendee id or -1.
	 * @param batchOperations
	 *            The batch operations
	 */
	protected AttendeeOperations(String accountName, String accountType, long eventId, long attendeeId, BatchOperations batchOperations)
	{
		this.batch = batchOperations;
		// The account parameters and caller_is_syncadapter mark these calls as sync adapter writes
		// for that account.
		uri = CalendarContractCompat.Attendees.CONTENT_URI.buildUpon()
			.appendQueryParameter(CalendarContractCompat.Calendars.ACCOUNT_NAME, accountName)
			.appendQueryParameter(CalendarContractCompat.Calendars.ACCOUNT_TYPE, accountType)
			.appendQueryParameter("caller_is_syncadapter", "true")
			.build();

		this.eventId = eventId;
		this.attendeeId = attendeeId;
	}


	protected AttendeeOperations(String accountName, String accountType, long eventId, BatchOperations batchOperations)
	{
		this(accountName, accountType, eventId, -1, batchOperations);
	}


	public ContentProviderOperation.Builder buildInsert() throws IOException
	{
		if (attendeeId != -1)
		{
			throw new IOException("reference already set");
		}

		// Only event_id is set here. The caller adds the attendee columns to the returned builder
		// before commit().
		builder = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);

		if (eventBackReference == -1)
		{
			builder.withValue("event_id", eventId);
		}
		else
		{
			// Used when the event is inserted in the same batch and its ID is known only from that
			// operation's result.
			builder.withValueBackReference("event_id", eventBackReference);
		}

		return builder;
	}


	/**
	 * Set the back reference index of the event operation.
	 */
	protected void setEventBackReference(int backReference)
	{
		eventBackReference = backReference;
	}


	/**
	 * Set the ID of the Attendee to do operations on.
	 */
	protected void setAttendeeId(long attendeeId)
	{
		this.attendeeId = attendeeId;
	}


	/**
	 * Build a delete operation for the attendee.
	 * 
	 * @return the builder of the delete operation.
	 * @throws IOException
	 *             if there is no attendee to remove.
	 */
	public android.content.ContentProviderOperation.Builder buildDelete() throws IOException
	{
		builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);

		// delete attendee
		if (attendeeId != -1)
		{
			// dirty row reference, delete it
			builder.withSelection("_id=?", new String[] { String.valueOf(attendeeId) });
		}
		else if (lastOperationIndex != -1)
		{
			// new row is about to be inserted an back referenced, delete that one
			builder.withSelection("_id=?", new String[] { "-1" });
			// Selection argument 0 ("-1") is replaced with the ID produced by that operation.
			builder.withSelectionBackReference(0, lastOperationIndex);
		}
		else
		{
			throw new IOException("No attendee to remove set!");
		}

		// reset attendee ID
		attendeeId = -1;

		return builder;
	}


	public void commit()
	{
		batch.addOperation(builder.build());
		// Assumes addOperation grows the batch by exactly one entry.
		lastOperationIndex = batch.count() - 1;
	}

}
