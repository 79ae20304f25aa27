/*
 * A synced entity whose content is a single android Time value.
 */
package org.dmfs.sync.entities.calendar;

import android.text.format.Time;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A keyed time value.
 */
public interface SyncTimeValue extends SyncEntity
{
	public Time getTime();
}
