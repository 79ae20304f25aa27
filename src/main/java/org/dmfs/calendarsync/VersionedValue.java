package org.dmfs.calendarsync;

import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.SyncIntValue;

/**
 * Generic {@link SyncEntity} implementation that decorates an additional version field.
 * 
 */
public class VersionedValue implements SyncIntValue
{

	public String name;
	public int version;
	// 5 when created locally, 6 when copied from another entity
	int state = 5;
	public boolean fromSource = false;


	public VersionedValue(String name, int version)
	{
		this.name = name;
		this.version = version;
	}


	/**
	 * If the entity isn't a SyncIntValue nothing is copied: name stays null, version stays 0 and
	 * fromSource stays false, yet the state is still 6.
	 */
	public VersionedValue(SyncEntity entity) throws Exception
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
		return entity instanceof SyncIntValue;
	}


	@Override
	public int getVersion()
	{
		return version;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// Entities of another type are ignored silently rather than rejected.
		if (isSameType(entity))
		{
			version = ((SyncIntValue) entity).getVersion();
			name = entity.getKey();
			fromSource = true;
		}
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// matchesIdentifier checks the type first, so the cast only runs on a SyncIntValue.
		return matchesIdentifier(entity) && version == ((SyncIntValue) entity).getVersion();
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
