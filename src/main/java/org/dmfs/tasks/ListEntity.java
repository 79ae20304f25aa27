package org.dmfs.tasks;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.calendar.SyncTask;
import org.dmfs.sync.entities.calendar.TaskEntity;

/**
 * Sync container for one task list, holding its tasks as children. Every child is a Task, which
 * the Task casts and Task[] array rely on.
 */
public class ListEntity implements TaskEntity, SyncEndpoint, CursorCallback
{
	/**
	 * The local id of this list
	 */
	private long localId;

	/**
	 * The sync id of this list
	 */
	private String syncId;

	/**
	 * A version identifier for this list
	 */
	private String syncVersion;

	/**
	 * The tasks associated with this list
	 */
	private ArrayList<SyncTask> children;

	/**
	 * The store that loads the tasks of this list.
	 */
	private TaskStore listSource;

	/**
	 * Whether this entity has been updated from another {@link SyncEntity}. Reset by {@link #prepareSync(Cancellation)} when removing.
	 */
	private boolean updated;

	/**
	 * Whether this entity is being removed. Reset by {@link #prepareSync(Cancellation)}.
	 */
	private boolean removing;

	/**
	 * Whether this entity's children have been loaded or not.
	 */
	private boolean loaded;

	/**
	 * Whether this task has an original instance id.
	 */
	private boolean hasOriginalInstance;

	/**
	 * The state of this list.
	 */
	private int state;

	public ListEntity(Cursor cursor, TaskStore listSource)
	{
		children = new ArrayList<SyncTask>();
		localId = -1;
		updated = false;
		removing = false;
		loaded = false;
		hasOriginalInstance = false;

		this.listSource = listSource;
		addFromCursor(cursor);

		// Only a list in state 1 skips loading its tasks here; every other state loads its
		// children at once.
		if (state != 1)
		{
			Log2.log("org.dmfs.tasks.ListEntity", "loading task data for " + syncId);

			ensureLoaded();
		}

	}


	/**
	 * Create a new data container from a SyncEntity.
	 * 
	 * @throws IOException
	 *             if the given entity is not compatible.
	 */
	public ListEntity(SyncEntity origin, TaskStore listSource) throws Exception
	{
		children = new ArrayList<SyncTask>();
		localId = -1;
		updated = false;
		removing = false;
		loaded = false;
		hasOriginalInstance = false;

		if (!isCompatible(origin))
		{
			throw new IOException("incompatible syncClass");
		}

		state = 6;
		syncId = origin.getKey();
		syncVersion = origin.getIdentifier();
		this.listSource = listSource;

		copyFrom(origin);

		Log2.log("org.dmfs.tasks.ListEntity", "create task container " + syncId);
	}


	/**
	 * Loads the data for this tasks from the store, if we're not loaded already.
	 */
	private void ensureLoaded()
	{
		// A localId of -1 means the entity was not read from the store, so there is nothing to
		// load. loaded is set from readTask, or, with an original instance, once the instances
		// have been read, so they are not appended again.
		if (!loaded && localId != -1)
		{
			if (!hasOriginalInstance)
			{
				loaded = listSource.readTask(localId, this);
			}

			listSource.readInstances(localId, this);
			loaded |= hasOriginalInstance;
		}
	}


	@Override
	public String getIdentifier()
	{
		return syncVersion;
	}


	@Override
	public String getHashFor(String rev)
	{
		return syncVersion;
	}


	@Override
	public void addFromCursor(Cursor cursor)
	{
		localId = cursor.getLong(cursor.getColumnIndex("_id"));
		syncId = cursor.getString(cursor.getColumnIndex("_sync_id"));
		syncVersion = cursor.getString(cursor.getColumnIndex("sync_version"));
		boolean deleted = (cursor.getInt(cursor.getColumnIndex("_deleted")) != 0);

		boolean dirty = (cursor.getInt(cursor.getColumnIndex("_dirty")) != 0) && !deleted;

		// When the row has no sync id of its own, the original instance's sync id is used.
		// hasOriginalInstance is true only if that one is non-empty.
		if (TextUtils.isEmpty(syncId))
		{
			syncId = cursor.getString(cursor.getColumnIndex("original_instance_sync_id"));
			hasOriginalInstance = !TextUtils.isEmpty(syncId);
		}

		// Checks run in order of precedence: deleted wins over a missing sync id, and that wins
		// over dirty or changed.
		if (deleted)
		{
			state = 4;
		}
		else if (TextUtils.isEmpty(syncId))
		{
			state = 2;
		}
		else if (dirty || listSource.hasPendingChanges(cursor.getLong(cursor.getColumnIndex("list_id")), localId))
		{
			state = 3;
		}
		else
		{
			state = 1;
		}

		Log2.log("org.dmfs.tasks.ListEntity", "load task meta: " + syncId + " - " + syncVersion + " - " + deleted + " - " + dirty + " - " + state);
	}


	@Override
	public void storeState(String newSyncId, String newSyncVersion) throws IOException
	{
		// Nothing changes when the version is the same. Otherwise every child gets the same new id
		// and version.
		if (!TextUtils.equals(syncVersion, newSyncVersion))
		{
			syncVersion = newSyncVersion;
			syncId = newSyncId;

			for (SyncTask t : children)
			{
				((Task) t).storeState(newSyncId, newSyncVersion);
			}
		}
	}


	@Override
	public void applyChanges(List<SyncEntity> changes)
	{
	}


	@Override
	public boolean supportsMode(int flag)
	{
		// True only when flag's bits all lie within 2. For example, 0 and 2 give true, 3 gives
		// false.
		return (flag & 2) == flag;
	}


	/**
	 * Checks whether the given {@link SyncEntity} is compatible with this container. This method allows different subclass implementations per
	 * class.
	 * 
	 * @param entity
	 *            The {@link SyncEntity} to check.
	 * @return <code>true</code> if the class is compatible, <code>false</code> otherwise.
	 */
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof TaskEntity;
	}


	@Override
	public boolean prepareSync(Cancellation cr) throws IOException
	{
		// While removing, children are prepared but their results are ignored. The call always
		// returns true and clears both flags.
		if (removing)
		{
			for (SyncEntity t : children)
			{
				((Task) t).prepareSync(cr);
			}

			updated = false;
			removing = false;
			return true;
		}

		boolean changed = false;

		for (SyncEntity t : children)
		{
			// The |= keeps going after a change is found, so every child still gets prepared.
			changed |= ((Task) t).prepareSync(cr);
		}

		return changed;
	}


	public void remove()
	{
		removing = true;

		// Loads the stored tasks first, so they are marked as well.
		SyncEntity[] childs = loadEntities();

		for (SyncEntity e : childs)
		{
			((Task) e).markRemoved();
		}

		Log2.log("org.dmfs.tasks.ListEntity", "removing task " + syncId);
	}


	@Override
	public void onCursorDone(Cursor data)
	{
		Task t = new Task(data, listSource);

		children.add(t);
	}


	@Override
	public void setUid(String syncId)
	{
		/*
		 * No-op.
		 */
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		if (!(entity instanceof TaskEntity))
		{
			throw new IOException("incompatible syncclass");
		}

		TaskEntity te = (TaskEntity) entity;

		// Existing children are only marked removed and stay in the list. The origin's children
		// are then added as new Tasks.
		for (SyncEntity e : children)
		{
			((Task) e).markRemoved();
		}

		for (SyncEntity e : te.getEntities())
		{
			insertEntity(e);
		}

		syncId = te.getKey();
		syncVersion = te.getIdentifier();

		updated = true;
	}


	@Override
	public boolean hasFeature(int flag)
	{
		// True only when flag's bits all lie within 9. For example, 1, 8 and 9 give true, 2 gives
		// false.
		return (flag & 9) == flag;
	}


	@Override
	public boolean matches(SyncEntity nested) throws Exception
	{
		// Only a list in state 1 can match a version.
		return state == 1 && matchesIdentifier(nested) && TextUtils.equals(syncVersion, ((SyncTask) nested).getIdentifier());
	}


	@Override
	public SyncEntity[] loadEntities()
	{
		if (!loaded)
		{
			ensureLoaded();
		}
		return children.toArray(new Task[children.size()]);
	}


	@Override
	public String getKey()
	{
		return syncId;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity nested) throws Exception
	{
		return isCompatible(nested) && TextUtils.equals(getKey(), nested.getKey());
	}


	@Override
	public int getSyncState()
	{
		return state;
	}


	@Override
	public SyncEntity insertEntity(SyncEntity entity) throws Exception
	{
		// Anything that is not a SyncTask is neither added nor returned.
		if (entity instanceof SyncTask)
		{
			Task task = new Task(entity, listSource);

			children.add(task);

			return task;
		}
		else
		{
			return null;
		}
	}


	@Override
	public SyncEntity findCounterpart(SyncEntity counterpart) throws Exception
	{
		// Returns the first child whose sync id matches.
		for (SyncEntity e : children)
		{
			if (e.matchesIdentifier(counterpart))
			{
				return e;
			}
		}
		return null;
	}


	@Override
	public boolean markSynced()
	{
		return false;
	}


	@Override
	public String getDescription()
	{
		return syncId;
	}


	@Override
	public void removeEntity(SyncEntity entity)
	{
		// An entity that is not a child is ignored.
		if (children.contains(entity))
		{
			((Task) entity).markRemoved();
		}
	}


	@Override
	public Set<SyncEntity> getEntities()
	{
		// A copy, so changing it leaves children untouched.
		return new HashSet<SyncEntity>(children);
	}

}
