package org.dmfs.sync.entities.calendar;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A keyed text value.
 */
public interface SyncTextValue extends SyncEntity
{
	public String getValue();
}
