/*
 * Acts as the sync endpoint for all events of one calendar, holding one EventEntity2 per event
 * keyed by its source URL. Loading is lazy: loadEntities asks the calendar store once to feed
 * event rows back through loadFromCursor. Entities without a source are keyed by their toString so
 * they still get their own slot. prepareSync prepares every entity and flushes the store's pending
 * batches only when one reported a change.
 */
package org.dmfs.calendarsync;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Base64;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.TaskEntity;

/**
 * A {@link SyncEndpoint} for all events in a calendar
 */
public class EventsSource implements EventHandler, SyncEndpoint
{

	private final CalendarStore calendarStore;

	private final Map<String, EventEntity2> sources = new HashMap<String, EventEntity2>();

	private long calendarId;

	private boolean loaded = false;

	private Time rangeStart;

	private Time rangeEnd;

	/**
	 * The shared store is set to this calendar and range, which its later queries use.
	 */
	public EventsSource(CalendarStore calendarStore, long calendarId, Time rangeStart, Time rangeEnd)
	{
		this.calendarStore = calendarStore;
		this.calendarStore.setDefaultCalendarId(calendarId);
		this.calendarStore.setRange(rangeStart, rangeEnd);
		this.calendarId = calendarId;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	@Override
	public String getIdentifier()
	{
		return null;
	}

	@Override
	public void addFromCursor(Cursor c)
	{
		// Occurrence rows are handled inside EventEntity2, so rows sent here are ignored.
		return;
	}

	@Override
	public void storeState(String id2, String identifier)
	{
		// nothing to do here
	}

	@Override
	public void applyChanges(List<SyncEntity> differingStates)
	{
		// nothing to do here
	}

	@Override
	public boolean prepareSync(Cancellation cancellation) throws Exception
	{
		// Pending batches are flushed and true is returned only if any entity reported a change.
		boolean changed = false;
		for (EventEntity2 entity : sources.values())
		{
			changed |= entity.prepareSync(cancellation);
		}
		if (changed)
		{
			calendarStore.flushPendingBatches();
		}

		return changed;
	}

	@Override
	public void loadFromCursor(Cursor c)
	{
		EventEntity2 e = new EventEntity2(c, calendarStore);
		String s = e.getKey();
		if (s == null)
		{
			s = e.toString();
		}
		sources.put(s, e);
	}

	@Override
	public boolean hasFeature(int feature)
	{
		// True only for values within bits 1, 2 and 64.
		return (feature & 0x43) == feature;
	}

	@Override
	public SyncEntity[] loadEntities()
	{
		if (!loaded)
		{
			calendarStore.loadEventsForCalendar(calendarId, this);
			loaded = true;
		}
		return sources.values().toArray(new SyncEntity[sources.size()]);
	}

	@Override
	public SyncEntity insertEntity(SyncEntity e) throws Exception
	{
		// A copy replaces any loaded entry with the same key.
		if (!(e instanceof TaskEntity))
		{
			throw new Exception("Incompatible Source Entity");
		}
		EventEntity2 copy = new EventEntity2(e, calendarStore);
		String s = copy.getKey();
		if (s == null)
		{
			s = copy.toString();
		}
		sources.put(s, copy);
		return copy;
	}

	@Override
	public SyncEntity findCounterpart(SyncEntity other) throws Exception
	{
		if (!loaded)
		{
			loadEntities();
		}

		// When the key is not among loaded events and a range was set, the store looks the encoded
		// source up by sync id with this as handler, which can add the event through
		// loadFromCursor; the map is checked after each lookup.
		String s = other.getKey();
		// find by syncid
		SyncEntity n = sources.get(s);
		if (n != null)
		{
			return n;
		}
		else if (other instanceof TaskEntity)
		{
			if (rangeStart != null || rangeEnd != null)
			{
				// only search for counterparts beyond the border if we were told to load a certain time range
				String sourceBase64 = Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
				if (calendarStore.findEventIdBySyncId(calendarId, sourceBase64, this) != null)
				{
					n = sources.get(s);
					if (n != null)
					{
						return n;
					}
				}

				if (calendarStore.findFirstEventIdBySyncId(calendarId, sourceBase64, this) != null)
				{
					n = sources.get(s);
					if (n != null)
					{
						return n;
					}
				}
			}
		}

		return null;
	}

	@Override
	public String getDescription()
	{
		return "org.dmfs.calendar.eventsSource";
	}

	@Override
	public void removeEntity(SyncEntity entity)
	{
		// Only held entities are deleted; the entry stays in the map.
		if (sources.containsValue(entity))
		{
			((EventEntity2) entity).delete();
		}
	}

}
