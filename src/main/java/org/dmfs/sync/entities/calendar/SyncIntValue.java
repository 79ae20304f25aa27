package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A keyed int value.
 */
public interface SyncIntValue extends SyncEntity
{
	public int getVersion();
}
