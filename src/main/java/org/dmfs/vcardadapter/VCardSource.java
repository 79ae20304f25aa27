/*
 * Adapts a CardDAV client as a sync endpoint, with one map from item id or sync key to
 * VCardAdapter as shared state. loadEntities fills the map from the client's changed, new and
 * deleted item lists, and returns every entry, including those added by insertEntity and
 * findCounterpart. findCounterpart reuses a mapped adapter or stores a new one. removeEntity marks
 * an adapter and sets dirty, which prepareSync resets after asking each adapter. applyChanges only
 * fetches the vCards for the changes' keys in one batch.
 */
package org.dmfs.vcardadapter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.CardDavSyncClient;
import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ContactSource;

public class VCardSource implements SyncEndpoint
{
	private final CardDavSyncClient source;

	/**
	 * A later put with the same id replaces the earlier adapter; an id in both the changed and
	 * deleted lists ends with the state 4 adapter, since that loop runs last.
	 */
	private Map<String, VCardAdapter> entities = new HashMap<String, VCardAdapter>();
	private boolean dirty = false;


	public VCardSource(CardDavSyncClient source)
	{
		this.source = source;
	}


	@Override
	public String getIdentifier()
	{
		return null;
	}


	@Override
	public void storeState(String newClientState, String newServerState)
	{
	}


	@Override
	public void applyChanges(List<SyncEntity> changes) throws Exception
	{
		// preload the entities that have a sync id
		List<String> preLoad = new ArrayList<String>();
		for (SyncEntity sourceEntity : changes)
		{
			String sync_id = sourceEntity.getKey();
			// Changes whose key is null or empty are not fetched.
			if (!TextUtils.isEmpty(sync_id))
			{
				preLoad.add(sync_id);
			}
		}
		Log2.log("org.dmfs.vcardadapter.VCardSource",
			"preloading " + preLoad.size() + " entities");

		if (preLoad.size() > 0)
		{
			source.fetchVCards(preLoad);
		}
	}


	@Override
	public boolean prepareSync(Cancellation cancellation) throws Exception
	{
		boolean result = false;
		for (VCardAdapter writer : entities.values())
		{
			// Using |= prepares every adapter even after one returns true; the result is true if
			// any did.
			result |= writer.prepareSync(cancellation);
		}
		dirty = false;
		return result;
	}


	@Override
	public boolean hasFeature(int feature)
	{
		// A feature passes only if all its bits lie in the mask. For example, 0x02 passes when up
		// to date (0x02 & 0x12 = 0x02) but fails otherwise (0x02 & 1 = 0).
		if (source.isUpToDate())
		{
			return (feature & 0x12) == feature;
		}

		return (feature & 1) == feature;
	}


	@Override
	public SyncEntity[] loadEntities()
	{
		Iterator<String> changed = source.getChangedItems();
		while (changed.hasNext())
		{
			String id = changed.next();
			entities.put(id, new VCardAdapter(source, id,
				source.getEtag(id), 3));
		}

		Iterator<String> created = source.getNewItems();
		while (created.hasNext())
		{
			String id = created.next();
			entities.put(id, new VCardAdapter(source, id,
				source.getEtag(id), 5));
		}

		Iterator<String> deleted = source.getDeletedItems();
		while (deleted.hasNext())
		{
			String id = deleted.next();
			entities.put(id, new VCardAdapter(source, id,
				source.getEtag(id), 4));
		}

		return entities.values().toArray(new SyncEntity[0]);
	}


	@Override
	public SyncEntity insertEntity(SyncEntity insert) throws Exception
	{
		// Entities that are not ContactSource are rejected with null, not an exception.
		if (!ContactSource.class.isInstance(insert))
		{
			return null;
		}

		VCardAdapter inserted = new VCardAdapter(insert, source);
		String id = inserted.getKey();

		// entities without a sync id are keyed by their string form
		if (TextUtils.isEmpty(id))
		{
			// Such an entry cannot be found by findCounterpart, which looks up by key.
			id = inserted.toString();
		}
		entities.put(id, inserted);

		return inserted;
	}


	@Override
	public SyncEntity findCounterpart(SyncEntity entity)
		throws Exception
	{
		String sync_id = entity.getKey();

		SyncEntity counter = entities.get(sync_id);
		if (counter != null)
		{
			return counter;
		}

		// An unknown key gets a new adapter with an empty etag, stored so repeated lookups return
		// the same object.
		VCardAdapter created = new VCardAdapter(source, sync_id, "", source.isUpToDate() ?
			1 :
			4);
		entities.put(sync_id, created);
		return created;
	}


	@Override
	public String getDescription()
	{
		return "org.dmfs.vcardadapter.VCardSource";
	}


	@Override
	public void removeEntity(SyncEntity entity)
	{
		if (entity == null)
		{
			return;
		}
		// The cast assumes the entity came from this endpoint; any other type throws a
		// ClassCastException.
		VCardAdapter versal = (VCardAdapter) entity;
		versal.markForDeletion();
		dirty = true;
	}
}
