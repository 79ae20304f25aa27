package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A keyed boolean value.
 */
public interface SyncBoolValue extends SyncEntity
{
	public boolean getValue();
}
