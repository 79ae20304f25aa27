package org.dmfs.sync.entities.calendar;

import android.text.format.Time;

import java.util.List;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A keyed list of times.
 */
public interface SyncTimeListValue extends SyncEntity
{
	public List<Time> getTimes();
}
