/*
 * Adapts a TaskListStore to the sync endpoint interface. loadEntities fills a map of ListEntity
 * objects from the store's cursor rows, which arrive through the addFromCursor callback.
 * insertEntity adds wrappers around incoming TaskEntity objects to the same map, and
 * findCounterpart looks entities up there by key. prepareSync asks each stored entity to prepare
 * and commits the store's batched changes only if any entity reported a change.
 */
package org.dmfs.tasks;

import android.database.Cursor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.TaskEntity;

public class TaskListSource implements SyncEndpoint, CursorCallback
{
	private final TaskListStore mStore;
	private final Map<String, ListEntity> mEntities = new HashMap<String, ListEntity>();
	private long mSyncTime;
	private boolean mInitialized = false;

	public TaskListSource(TaskListStore store, long syncTime)
	{
		mStore = store;
		// The store passes this value to every Task2 it creates afterwards.
		mStore.setSyncTime(syncTime);
		mSyncTime = syncTime;
	}


	@Override
	public String getIdentifier()
	{
		return null;
	}


	@Override
	public void addFromCursor(Cursor pCursor)
	{
		ListEntity listEntity = new ListEntity(pCursor, mStore);
		String id = listEntity.getKey();
		// Entities without a key are still kept, under their toString value; a repeated key
		// replaces the earlier entity.
		if (id == null)
		{
			id = listEntity.toString();
		}

		mEntities.put(id, listEntity);
	}


	@Override
	public void storeState(String state, String type)
	{
	}


	@Override
	public void applyChanges(List<SyncEntity> changes)
	{
	}


	@Override
	public boolean prepareSync(Cancellation cancellation) throws IOException
	{

		boolean hasChanges = false;

		for (ListEntity childEntity : mEntities.values())
		{
			// The non-short-circuit |= makes every entity prepare, even after one has already
			// reported changes.
			hasChanges |= childEntity.prepareSync(cancellation);
		}

		if (hasChanges)
		{
			mStore.commitChanges();
		}

		return hasChanges;
	}


	@Override
	public void onCursorDone(Cursor pCursor)
	{
		// nothing to do here

	}


	@Override
	public boolean hasFeature(int requestedFeatures)
	{
		// only features within the supported flags 0x43 are available
		return (requestedFeatures & 0x43) == requestedFeatures;
	}


	@Override
	public SyncEntity[] loadEntities()
	{
		// Query the store only once; later calls return the cached map.
		if (!mInitialized)
		{
			mStore.forEachTaskInList(mSyncTime, this);
			mInitialized = true;
		}

		return mEntities.values().toArray(new SyncEntity[mEntities.size()]);
	}


	@Override
	public SyncEntity insertEntity(SyncEntity entity) throws Exception
	{
		if (!(entity instanceof TaskEntity))
		{
			throw new Exception("Incompatible Source Entity");
		}

		ListEntity listEntity = new ListEntity(entity, mStore);

		String id = listEntity.getKey();
		if (id == null)
		{
			id = listEntity.toString();
		}

		mEntities.put(id, listEntity);
		return listEntity;
	}


	@Override
	public SyncEntity findCounterpart(SyncEntity entity) throws Exception
	{
		// load the entities if that hasn't been done yet
		if (!mInitialized)
		{
			loadEntities();
		}
		// No null key is ever stored, so an entity without a key finds no counterpart.
		String key = entity.getKey();
		return mEntities.get(key);
	}


	@Override
	public String getDescription()
	{
		return "org.dmfs.calendar.eventsSource";
	}


	@Override
	public void removeEntity(SyncEntity entity) throws Exception
	{
		// Only entities held in the map are removed; the cast relies on the map holding only
		// ListEntity values.
		if (mEntities.containsValue(entity))
		{
			Log2.info("org.dmfs.calendar.eventsSource", "removing " + entity.getKey());
			((ListEntity) entity).remove();
		}
		else if (entity != null)
		{
			Log2.info("org.dmfs.calendar.eventsSource", "entity not found " + entity.getKey());
		}
		else
		{
			Log2.info("org.dmfs.calendar.eventsSource", "tried to remove null entity");
		}
	}

}
