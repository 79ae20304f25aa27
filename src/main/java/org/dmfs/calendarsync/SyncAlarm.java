/*
 * Wraps one local event reminder, identified by its method and minutes, for comparison with remote
 * alarms and for writing changes back. Instances come from a cursor row, from a copy of another
 * AlarmEntity, or from the blank constructor. copyFrom and remove() only set flags, and
 * writeChanges turns them into delete and insert operations through AlarmOperations. An update is
 * written as a delete followed by an insert.
 */
package org.dmfs.calendarsync;

import android.database.Cursor;

import java.io.IOException;

import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.log.Log2;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.AlarmEntity;

/**
 * Entity wrapper for local alarms.
 */
public class SyncAlarm implements AlarmEntity
{

	private long rowId = -1;

	protected boolean removed = false;
	protected boolean changed = false;
	protected int syncState;

	private int method;
	private int minutes;


	public SyncAlarm()
	{
		// A method of -1 marks an alarm with nothing to write; writeChanges builds no operation
		// for it.
		method = -1;
		minutes = 0;

		syncState = 2;

	}


	public SyncAlarm(Cursor cursor)
	{
		loadFromCursor(cursor);

		// A zero-minute reminder gets state 4 instead of 5 only when
		// CalendarSyncAdapter.specialDefaultReminders is set.
		syncState = minutes == 0 && CalendarSyncAdapter.specialDefaultReminders ? 4 : 5;
	}


	public SyncAlarm(SyncEntity entity)
	{
		copyFrom(entity);
		syncState = 6;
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
		minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
		method = cursor.getInt(cursor.getColumnIndex("method"));
	}


	@Override
	public boolean supportsMode(int mode)
	{
		// Only mode 0 passes: mode 1 gives 1 & 0 = 0, which is not 1.
		return (mode & 0) == mode;
	}


	/**
	 * This method is used to commit changes to the sync entity.
	 * 
	 * @param alarmOps
	 *            The {@link AlarmOperations} instance for this entity.
	 * @return true if a removal or a change has been handled.
	 * @throws IOException
	 *             if there is no alarm to remove or a reference is already set.
	 */
	public boolean writeChanges(AlarmOperations alarmOps) throws IOException
	{

		if (removed)
		{
			// delete
			if (method != -1)
			{
				alarmOps.setAlarmId(rowId);
				alarmOps.buildDelete();
				alarmOps.commit();
			}

			removed = false;
			return true;
		}
		else if (changed)
		{

			// A row id of -1 means the alarm was not loaded from a cursor row, so there is no
			// existing row to delete first.
			if (rowId == -1)
			{
				// insert alarm

				if (method != -1)
				{
					alarmOps.buildInsert(this.minutes, this.method);
					alarmOps.commit();
				}
			}
			else
			{
				// update alarm (remove & insert)
				if (method != -1)
				{
					alarmOps.setAlarmId(rowId);
					alarmOps.buildDelete();
					alarmOps.commit();

					// This insert is accepted because buildDelete cleared the alarm id set just
					// before it.
					alarmOps.buildInsert(this.minutes, this.method);
					alarmOps.commit();
				}
			}

			changed = false;
			return true;
		}

		return false;
	}


	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof AlarmEntity);
	}


	@Override
	public int getMethod()
	{
		return this.method;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		if (isCompatible(entity))
		{
			AlarmEntity alarm = (AlarmEntity) entity;
			method = alarm.getMethod();
			minutes = alarm.getMinutes();

			changed = true;
		}
	}


	@Override
	public int getMinutes()
	{
		return this.minutes;
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		return matchesIdentifier(entity) && ((AlarmEntity) entity).getMethod() == method;
	}


	@Override
	public String getKey()
	{
		// Method 1 with 15 minutes gives the suffix "1x15", so alarms with the same method and
		// minutes share a key.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(method) + "x" + Integer.toString(minutes);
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
	 * Only flags the alarm; the delete is built by the next writeChanges call.
	 */
	public void remove()
	{
		Log2.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "removing alarm");

		removed = true;
	}

}
