/*
 * Holds a keyed list of times for sync comparison. It is built from a key and a list, or by
 * copying another SyncTimeListValue, which marks it dirty so that markSynced returns false.
 */
package org.dmfs.calendarsync;

import android.text.format.Time;

import java.util.List;

import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.SyncTimeListValue;

public class TimeListEntity implements SyncTimeListValue
{

	public String key;
	public List<Time> times;

	int syncState = 5;
	public boolean dirty = false;

	public TimeListEntity(String key, List<Time> times)
	{
		this.key = key;
		this.times = times;
	}


	public TimeListEntity(SyncEntity entity) throws Exception
	{
		copyFrom(entity);
		// If the source is not a SyncTimeListValue nothing is copied, leaving key and list null.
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
		return false;
	}


	public boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncTimeListValue);
	}


	@Override
	public List<Time> getTimes()
	{
		return times;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		if (isCompatible(entity))
		{
			times = ((SyncTimeListValue) entity).getTimes();
			key = entity.getKey();
			dirty = true;
		}
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// Two null lists match. Otherwise List.equals decides by comparing size and each element
		// in order with its equals method, so the same times in another order do not match.
		return matchesIdentifier(entity) && (((times == null) && (((SyncTimeListValue) entity).getTimes() == null)) || (times != null && times
			.equals(((SyncTimeListValue) entity).getTimes())));
	}


	@Override
	public String getKey()
	{
		return key;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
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
		// Returns true until copyFrom has copied a compatible entity.
		return !dirty;
	}

}
