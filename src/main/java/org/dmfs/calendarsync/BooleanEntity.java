/*
 * Holds a keyed boolean value for sync comparison. It is created from a local key and value, or by
 * copying another SyncBoolValue, which marks it dirty. matches requires the same key and value,
 * and markSynced returns true only while nothing has been copied into it.
 */
package org.dmfs.calendarsync;

import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.SyncBoolValue;

public class BooleanEntity implements SyncBoolValue
{

	public String key;
	public boolean value;

	int syncState = 5;
	public boolean dirty = false;

	public BooleanEntity(String key, boolean value)
	{
		this.key = key;
		this.value = value;
	}


	public BooleanEntity(SyncEntity entity) throws Exception
	{
		copyFrom(entity);
		// If the source is not a SyncBoolValue nothing is copied, leaving key null and value
		// false.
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
		return (entity instanceof SyncBoolValue);
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		if (isCompatible(entity))
		{
			value = ((SyncBoolValue) entity).getValue();
			key = entity.getKey();
			dirty = true;
		}
	}


	@Override
	public boolean getValue()
	{
		return value;
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// The cast is reached only after matchesIdentifier has confirmed a SyncBoolValue.
		return matchesIdentifier(entity) && value == ((SyncBoolValue) entity).getValue();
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
		return !dirty;
	}
}
