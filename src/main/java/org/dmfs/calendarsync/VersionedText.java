package org.dmfs.calendarsync;

import android.text.TextUtils;

import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.SyncTextValue;

/**
 * Generic {@link SyncEntity} implementation that decorates an additional text value.
 * 
 */
public class VersionedText implements SyncTextValue
{
	public String name;
	public String value;
	// 5 when created locally, 6 when copied from another entity
	int state = 5;
	public boolean fromSource = false;


	public VersionedText(String name, String value)
	{
		this.name = name;
		this.value = value;
	}


	/**
	 * If the entity isn't a SyncTextValue nothing is copied: name and value stay null and
	 * fromSource stays false, yet the state is still 6.
	 */
	public VersionedText(SyncEntity entity) throws Exception
	{
		copyFrom(entity);
		state = 6;
	}


	@Override
	public boolean supportsMode(int aOp)
	{
		return false;
	}


	@Override
	public String getIdentifier()
	{
		return null;
	}


	@Override
	public String getHashFor(String key)
	{
		return null;
	}


	public boolean isSameType(SyncEntity entity)
	{
		return entity instanceof SyncTextValue;
	}


	@Override
	public String getValue()
	{
		return value;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// Entities of another type are ignored silently rather than rejected.
		if (isSameType(entity))
		{
			value = ((SyncTextValue) entity).getValue();
			name = entity.getKey();
			fromSource = true;
		}
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// The type check in matchesIdentifier runs before the cast. TextUtils.equals treats two null
		// values as equal.
		return matchesIdentifier(entity) && TextUtils.equals(value, ((SyncTextValue) entity).getValue());
	}


	@Override
	public String getKey()
	{
		return name;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		return isSameType(entity) && name.equals(entity.getKey());
	}


	@Override
	public int getSyncState()
	{
		return state;
	}


	@Override
	public boolean markSynced()
	{
		// Stays true until copyFrom has copied values from a matching entity.
		return !fromSource;
	}
}
