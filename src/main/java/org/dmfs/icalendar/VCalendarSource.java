/*
 * Keeps one VCalendarAdapter per CalDAV href and serves as the sync endpoint for the whole
 * collection. loadEntities fills the map from the client's changed, updated and removed URL lists,
 * while findCounterpart and insertEntity add adapters on demand. prepareSync then has each adapter
 * push its pending deletes, updates or uploads to the server. applyChanges only asks the client to
 * multiget the given keys.
 */
package org.dmfs.icalendar;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.CalDavClient;
import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.TaskEntity;

public class VCalendarSource implements SyncEndpoint
{

	/**
	 * Keyed by href; when an inserted entity yields no key, its toString() is used instead, so
	 * each inserted list still gets its own entry.
	 */
	private Map<String, VCalendarAdapter> sources = new HashMap<String, VCalendarAdapter>();
	private final CalDavClient davCollection;
	private boolean changed = false;

	public VCalendarSource(CalDavClient davCollection)
	{
		this.davCollection = davCollection;
	}

	@Override
	public String getIdentifier()
	{

		return null;
	}

	@Override
	public void storeState(String key, String data)
	{

	}

	@Override
	public void applyChanges(List<SyncEntity> entities) throws Exception
	{

		// collect all VCalendar urls from the entities and preload them
		List<String> urls = new ArrayList<String>();
		for (SyncEntity se : entities)
		{
			String url = se.getKey();
			if (!TextUtils.isEmpty(url))
			{
				urls.add(url);
			}
		}
		Log2.i("org.dmfs.vcalendaradapter.VCalendarSource", "preloading " + urls.size() + " entities");
		if (urls.size() > 0)
		{
			this.davCollection.multiget(urls);
		}

	}

	@Override
	public boolean prepareSync(Cancellation cancellation) throws Exception
	{
		boolean result = false;

		for (VCalendarAdapter adapter : this.sources.values())
		{
			// Uses |= rather than || so every adapter runs prepareSync even after an earlier one
			// has reported a change.
			result |= adapter.prepareSync(cancellation);
		}
		this.changed = false;
		return result;
	}

	@Override
	public boolean hasFeature(int sel)
	{
		// Each branch accepts sel only if it sets no bits outside the mask; e.g. on an incremental
		// collection 0x10 & 0x12 = 0x10 passes, while 0x01 & 0x12 = 0 fails.
		if (this.davCollection.isIncremental())
			return (sel & 0x12) == sel;
		else if (this.davCollection.isCalendarQuery())
			return (sel & 0x21) == sel;
		return (sel & 0x11) == sel;
	}

	@Override
	public SyncEntity[] loadEntities()
	{
		Iterator<String> urls = this.davCollection.getChangedUrls();

		// add all changed entries
		while (urls.hasNext())
		{
			String cur = urls.next();

			// Status 3 marks changed, 5 updated and 4 removed resources; since put replaces, a URL
			// found in several lists keeps the status from the last loop that saw it.
			this.sources.put(cur, new VCalendarAdapter(this.davCollection, cur, this.davCollection.getEtag(cur), 3));
		}

		urls = this.davCollection.getUpdatedUrls();

		// add all updated entries
		while (urls.hasNext())
		{
			String cur = urls.next();
			this.sources.put(cur, new VCalendarAdapter(this.davCollection, cur, this.davCollection.getEtag(cur), 5));

		}

		urls = this.davCollection.getRemovedUrls();

		// add all removed entries
		while (urls.hasNext())
		{
			String cur = urls.next();
			this.sources.put(cur, new VCalendarAdapter(this.davCollection, cur, this.davCollection.getEtag(cur), 4));
		}
		return this.sources.values().toArray(new SyncEntity[0]);
	}

	@Override
	public SyncEntity insertEntity(SyncEntity se) throws Exception
	{
		if (TaskEntity.class.isInstance(se))
		{
			VCalendarAdapter result = new VCalendarAdapter(se, davCollection);
			String key = result.getKey();
			// The key comes from the source entity's getKey(), which can be null for a list with
			// no stored resource yet.
			if (key == null)
			{
				key = se.toString();
			}
			this.sources.put(key, result);
			return result;
		}
		return null;
	}

	@Override
	public SyncEntity findCounterpart(SyncEntity entity) throws Exception
	{
		String key = entity.getKey();

		SyncEntity existing = this.sources.get(key);
		if (existing != null)
		{
			return existing;
		}
		else if (!TextUtils.isEmpty(key))
		{
			// No adapter is cached for this href, so one is created that loads its data later; it
			// gets status 1 on incremental collections and 4 otherwise.
			VCalendarAdapter result = new VCalendarAdapter(this.davCollection, key, "",
					this.davCollection.isIncremental() ? 1 : 4);
			this.sources.put(key, result);
			return result;
		}
		return null;
	}

	@Override
	public String getDescription()
	{
		return "org.dmfs.vcalendaradapter.VCalendarSource";
	}

	@Override
	public void removeEntity(SyncEntity deleteEntity)
	{
		// Any non-null argument must be a VCalendarAdapter, or the cast throws ClassCastException.
		if (deleteEntity != null)
		{
			((VCalendarAdapter) deleteEntity).markDeleted();
			this.changed = true;
		}
	}

}
