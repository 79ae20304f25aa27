package org.dmfs.calendarsync;

import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.values.VersionEntity;

/**
 * Generic {@link SyncEntity} implementation that decorates an additional version field.
 * 
 */
public class VersionedValue implements VersionEntity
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
	 * If the entity isn't a VersionEntity nothing is copied: name stays null, version stays 0 and
	 * fromSource stays false, yet the state is still 6.
	 */
	public VersionedValue(SyncEntity entity) throws Exception
	{
		updateFrom(entity);
		state = 6;
	}


	@Override
	public boolean supportsOperation(int aOp)
	{
		return false;
	}


	@Override
	public String getId()
	{
		return null;
	}


	@Override
	public String getProperty(String key)
	{
		return null;
	}


	public boolean isSameType(SyncEntity entity)
	{
		return entity instanceof VersionEntity;
	}


	@Override
	public int getVersion()
	{
		return version;
	}


	@Override
	public void updateFrom(SyncEntity entity) throws Exception
	{
		// Entities of another type are ignored silently rather than rejected.
		if (isSameType(entity))
		{
			version = ((VersionEntity) entity).getVersion();
			name = entity.getName();
			fromSource = true;
		}
	}


	@Override
	public boolean contentEquals(SyncEntity entity) throws Exception
	{
		// isSameEntity checks the type first, so the cast only runs on a VersionEntity.
		return isSameEntity(entity) && version == ((VersionEntity) entity).getVersion();
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public boolean isSameEntity(SyncEntity entity) throws Exception
	{
		return isSameType(entity) && name.equals(entity.getName());
	}


	@Override
	public int getState()
	{
		return state;
	}


	@Override
	public boolean isNew()
	{
		// Stays true until updateFrom has copied values from a matching entity.
		return !fromSource;
	}
}
