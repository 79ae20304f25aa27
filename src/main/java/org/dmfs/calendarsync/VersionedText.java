package org.dmfs.calendarsync;

import android.text.TextUtils;

import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.values.TextValueEntity;

/**
 * Generic {@link SyncEntity} implementation that decorates an additional text value.
 * 
 */
public class VersionedText implements TextValueEntity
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
	 * If the entity isn't a TextValueEntity nothing is copied: name and value stay null and
	 * fromSource stays false, yet the state is still 6.
	 */
	public VersionedText(SyncEntity entity) throws Exception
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
		return entity instanceof TextValueEntity;
	}


	@Override
	public String getValue()
	{
		return value;
	}


	@Override
	public void updateFrom(SyncEntity entity) throws Exception
	{
		// Entities of another type are ignored silently rather than rejected.
		if (isSameType(entity))
		{
			value = ((TextValueEntity) entity).getValue();
			name = entity.getName();
			fromSource = true;
		}
	}


	@Override
	public boolean contentEquals(SyncEntity entity) throws Exception
	{
		// The type check in isSameEntity runs before the cast. TextUtils.equals treats two null
		// values as equal.
		return isSameEntity(entity) && TextUtils.equals(value, ((TextValueEntity) entity).getValue());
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
