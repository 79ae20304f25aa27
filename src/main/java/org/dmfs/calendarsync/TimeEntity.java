/*
 * Holds a keyed time value for sync comparison. It is built from a key and a Time, or by copying
 * another SyncTimeValue, which marks it dirty so that markSynced then returns false. Entities
 * match when both key and time agree.
 */
package org.dmfs.calendarsync;

import android.text.format.Time;

import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.SyncTimeValue;

public class TimeEntity implements SyncTimeValue
{

	public String key;
	public Time time;

	int syncState = 5;
	public boolean dirty = false;

	public TimeEntity(String key, Time time)
	{
		this.key = key;
		this.time = time;
	}


	public TimeEntity(SyncEntity entity) throws Exception
	{
		copyFrom(entity);
		// If the source is not a SyncTimeValue nothing is copied, leaving key and time null.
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


	@Override
	public boolean supportsMode(int mode)
	{
		// Supports no sync mode.
		return false;
	}


	public boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncTimeValue);
	}


	@Override
	public Time getTime()
	{
		return time;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		if (isCompatible(entity))
		{
			time = ((SyncTimeValue) entity).getTime();
			key = entity.getKey();
			dirty = true;
		}
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// Two null times count as equal; otherwise Time.compare decides.
		return matchesIdentifier(entity) && (((time == null) && (((SyncTimeValue) entity).getTime() == null)) || (time != null
			&& ((SyncTimeValue) entity).getTime() != null && Time.compare(time, ((SyncTimeValue) entity).getTime()) == 0));
	}


	@Override
	public String getKey()
	{
		return key;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		// The key comparison is exact and case-sensitive, and the other entity must be a
		// SyncTimeValue.
		return isCompatible(entity) && key.equals(entity.getKey());
	}


	@Override
	public int getSyncState()
	{
		return syncState;
	}


	@Override
	public boolean markSynced()
	{
		return !dirty;
	}

}
