/*
 * Wraps one local event attendee, keyed by email, for comparison with remote attendees and for
 * writing changes back through AttendeeOperations. An attendee is loaded from a cursor row or
 * copied from another AttendeeEntity; copyFrom sets the changed flag and remove() sets the removed
 * flag. writeChanges turns a removal into a delete, and a change into an insert preceded by a
 * delete when a row already exists. Nothing is written while CalendarSyncAdapter.syncAttendees is
 * off.
 */
package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.log.Log2;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.AttendeeEntity;

/**
 * Provides an Attendee Wrapper to sync Attendee information with Calendar in the android device.
 * 
 */
public class SyncAttendee implements AttendeeEntity
{

	/**
	 * Stays -1 until loadFromCursor reads the row id, so copied attendees keep -1.
	 */
	private long rowId = -1;

	protected boolean removed = false;
	protected boolean changed = false;
	protected int syncState;

	private String name;
	private String email;
	/**
	 * Type, status and relationship stay null when the cursor column is null or the source entity
	 * returns null, and are passed to the insert as null.
	 */
	private Integer type = null;
	private Integer status = null;
	private Integer relationship = null;

	public SyncAttendee(Cursor cursor)
	{
		loadFromCursor(cursor);
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + rowId + "  " + name + "   " + email + "   " + type + "  " + status + "  " + relationship);
		this.syncState = 5;
	}


	public SyncAttendee(SyncEntity entity)
	{
		copyFrom(entity);
		this.syncState = 6;
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee copied: " + rowId + "  " + name + "   " + email + "   " + type + "  " + status + "  " + relationship);
	}


	@Override
	public String getIdentifier()
	{
		return null;
	}


	@Override
	public String getHashFor(String identifier)
	{
		return null;
	}


	protected void loadFromCursor(Cursor cursor)
	{
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("attendeeName"));
		email = cursor.getString(cursor.getColumnIndex("attendeeEmail"));

		// The Integer fields are only set for non-null columns, so a missing value stays null
		// instead of being read as 0.
		if (!cursor.isNull(cursor.getColumnIndex("attendeeType")))
		{
			type = cursor.getInt(cursor.getColumnIndex("attendeeType"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("attendeeStatus")))
		{
			status = cursor.getInt(cursor.getColumnIndex("attendeeStatus"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("attendeeRelationship")))
		{
			relationship = cursor.getInt(cursor.getColumnIndex("attendeeRelationship"));
		}
	}


	@Override
	public boolean supportsMode(int mode)
	{
		// Only mode 0 passes, because mode & 0 is always 0.
		return (mode & 0) == mode;
	}


	/**
	 * This method is used to commit changes to the sync entity.
	 * 
	 * @param attendeeOps
	 *            The {@link AttendeeOperations} instance for this entity.
	 * @return true if a removal or a change has been handled.
	 * @throws IOException
	 *             if there is no attendee to remove or a reference is already set.
	 */
	public boolean writeChanges(AttendeeOperations attendeeOps) throws IOException
	{

		// While attendee sync is off, the flags stay set and false is returned, so the pending
		// change survives until a later call.
		if (!CalendarSyncAdapter.syncAttendees)
		{
			return false;
		}

		if (removed)
		{
			// For a copied attendee the id is -1, so buildDelete falls back to the row made by the
			// last committed operation, or throws if nothing was committed.
			attendeeOps.setAttendeeId(rowId);
			attendeeOps.buildDelete();
			attendeeOps.commit();

			Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);

			removed = false;
			return true;
		}
		else if (changed)
		{
			if (rowId != -1)
			{
				// replace the attendee by deleting and inserting it
				attendeeOps.setAttendeeId(rowId);
				attendeeOps.buildDelete();
				attendeeOps.commit();
			}

			// The insert requires that no attendee id is set; the delete above clears it, so
			// replacing an existing row still works.
			ContentProviderOperation.Builder attendeeOp = attendeeOps.buildInsert();
			attendeeOp.withValue("attendeeEmail", this.email);
			attendeeOp.withValue("attendeeName", this.name);
			attendeeOp.withValue("attendeeRelationship", this.relationship);
			attendeeOp.withValue("attendeeStatus", this.status);
			attendeeOp.withValue("attendeeType", this.type);
			attendeeOps.commit();

			Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee committed");

			changed = false;
			return true;
		}

		return false;
	}


	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof AttendeeEntity);
	}


	public void remove()
	{
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);
		removed = true;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		if (isCompatible(entity))
		{
			AttendeeEntity attendee = (AttendeeEntity) entity;
			name = attendee.getName();
			email = attendee.getEmail();
			type = attendee.getType();
			status = attendee.getStatus();
			relationship = attendee.getRelationship();
			changed = true;
		}
	}


	@Override
	public Integer getRelationship()
	{
		return this.relationship;
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public String getEmail()
	{
		return email;
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		boolean result = matchesIdentifier(entity);
		if (result)
		{
			AttendeeEntity attendee = (AttendeeEntity) entity;

			result = TextUtils.equals(attendee.getName(), name);

			// Both null counts as equal and one null as different; email is compared only through
			// the key, and relationship is not compared.
			result &= (type != null && type.equals(attendee.getType()) || type == null && attendee.getType() == null);
			result &= (status != null && status.equals(attendee.getStatus()) || status == null && attendee.getStatus() == null);
		}

		return result;
	}


	@Override
	public String getKey()
	{
		// A null email still yields a key ending in "null", so all attendees without an email
		// share one key.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getKey().equals(entity.getKey());
	}


	@Override
	public int getSyncState()
	{
		return syncState;
	}


	@Override
	public boolean markSynced()
	{
		return false;
	}


	/**
	 * Checks if this attendee has been removed or has sync state 4.
	 */
	public boolean isPendingWrite()
	{
		// True as soon as remove() has been called, before writeChanges runs, or when syncState is
		// 4.
		return this.removed || syncState == 4;
	}


	@Override
	public Integer getStatus()
	{
		return status;
	}


	@Override
	public Integer getType()
	{
		return type;
	}

}
