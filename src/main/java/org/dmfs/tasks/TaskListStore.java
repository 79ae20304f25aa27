package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import tasks.provider.contract.ListsContract;
import org.dmfs.android.authorityservices.settings.OperationStore;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.log.Log2;
import org.dmfs.xml.Encoding;

/**
 * A facade to a task provider that collects all changes in batch operations. The changes are persisted when {@link #commitChanges()} is called.
 */
public class TaskListStore implements TaskStore
{
	/**
	 * Column set used when the provider has no "pinned" column; PROJECTION_PINNED is the same list
	 * with "pinned" appended.
	 */
	private static final String[] PROJECTION_BASE = new String[] { "_id", "class", "_deleted", "_dirty",
		"task_color", "completed", "created", "last_modified", "description",
		"dtstart", "due", "duration", "exdate", "rdate", "rrule",
		"list_id", "is_allday", "location", "original_instance_sync_id",
		"original_instance_time", "percent_complete", "status", "priority", "_sync_id",
		"sync_version",
		"title", "tz", "organizer", "original_instance_allday", "original_instance_id" };

	private static final String[] PROJECTION_PINNED = new String[] { "_id", "class", "_deleted", "_dirty",
		"task_color", "completed", "created", "last_modified", "description",
		"dtstart", "due", "duration", "exdate", "rdate", "rrule",
		"list_id", "is_allday", "location", "original_instance_sync_id",
		"original_instance_time", "percent_complete", "status", "priority", "_sync_id",
		"sync_version",
		"title", "tz", "organizer", "original_instance_allday", "original_instance_id", "pinned" };

	/**
	 * Narrow projection for queries that only need ids, flags and series links.
	 */
	private static final String[] INSTANCE_PROJECTION = new String[] { "_id", "_sync_id", "sync_version",
		"_deleted", "_dirty", "list_id", "original_instance_sync_id", "original_instance_id" };

	private final ContentResolver mResolver;
	private final Context mContext;
	private final String mAccountName;
	private final String mAccountType;
	private final Uri mListsUri, mInstancesUri;
	private String mAuthority;
	private BatchOperations mCurrentBatch;
	private Set<BatchOperations> mPendingBatches = new LinkedHashSet<BatchOperations>();
	private long mSyncTime;
	/**
	 * Chosen once in the constructor from hasPinnedColumn() and never changed afterwards.
	 */
	private Set<String> mCachedColumns = null;
	private boolean mDirty = false;
	private boolean mPinnedSupported = false;

	private final String[] mProjection;

	/**
	 * Create a new {@link TaskListStore} instance.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param accountName
	 *            The account name.
	 * @param accountType
	 *            The account type.
	 * @param authority
	 *            The authority of the task provider.
	 */
	public TaskListStore(final Context context, final String accountName, final String accountType, final String authority)
	{
		mContext = context;
		mAccountName = accountName;
		mAccountType = accountType;
		mAuthority = authority;

		mResolver = mContext.getContentResolver();

		// Every list operation goes through this URI, so each carries the account and the
		// caller_is_syncadapter flag.
		mListsUri = ListsContract.ListColumns.getContentUri(authority).buildUpon().appendQueryParameter("account_name", mAccountName)
			.appendQueryParameter("account_type", mAccountType).appendQueryParameter("caller_is_syncadapter", "true")
			.build();

		mInstancesUri = ListsContract.TaskInstancesUris.getContentUri(authority).buildUpon()
			.appendQueryParameter("account_name", mAccountName)
			.appendQueryParameter("account_type", mAccountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();

		mCurrentBatch = new BatchOperations(mResolver, authority);

		// Must run after mResolver and mInstancesUri are assigned, because hasPinnedColumn()
		// queries through them.
		mPinnedSupported = hasPinnedColumn();
		mProjection = mPinnedSupported ? PROJECTION_PINNED : PROJECTION_BASE;

	}


	/**
	 * Get the current {@link BatchOperations}. Once the current batch holds more than 200 operations it's added to the pending batches and a new batch is
	 * started.
	 * 
	 * @return The actual {@link BatchOperations} for new task operations.
	 */
	private BatchOperations rotateBatch()
	{
		// The batch rotates only once it holds more than 200 operations, for example at 201. Only
		// the task getters call this; the list methods add to mCurrentBatch directly, so list
		// operations never start a new batch.
		if (mCurrentBatch.count() > 200)
		{
			mPendingBatches.add(mCurrentBatch);
			mCurrentBatch = new BatchOperations(mResolver, mAuthority);
		}
		return mCurrentBatch;
	}


	/**
	 * Get a {@link Task2} instance that's related to the given instance identified by it's task id.
	 */
	@Override
	public Task2 getTaskById(long taskId)
	{
		return new Task2(mAuthority, mAccountName, mAccountType, taskId, mSyncTime, rotateBatch());
	}


	/**
	 * Get a {@link Task2} instance related to the given syncId.
	 */
	@Override
	public Task2 getTaskBySyncId(String syncId)
	{
		return new Task2(mAuthority, mAccountName, mAccountType, syncId, mSyncTime, rotateBatch());
	}


	/**
	 * Set the color of a list.
	 * 
	 * @param listId
	 *            The id of the list to change.
	 * @param list_color
	 *            The new color to set.
	 */
	public void setListColor(long listId, int list_color)
	{
		// Updates the single list row at mListsUri/<listId>. Nothing is written until
		// commitChanges().
		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(mListsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		op.withValue("list_color", list_color);
		mCurrentBatch.addOperation(op.build());
	}


	/**
	 * Rename a list.
	 * 
	 * @param listId
	 *            The id of the list to rename.
	 * @param name
	 *            The new name.
	 */
	public void setListName(long listId, String name)
	{
		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(mListsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		op.withValue("list_name", name);
		mCurrentBatch.addOperation(op.build());
	}


	/**
	 * Update the sync version of a list and optionally reset the dirty flag.
	 * 
	 * @param listId
	 *            The id of the list.
	 * @param newVersion
	 *            The new sync version.
	 * @param resetDirty
	 *            <code>true</code> to reset the dirty flag, <code>false</code> otherwise.
	 */
	public void updateSyncVersion(long listId, String newVersion, boolean resetDirty)
	{
		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(mListsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		op.withValue("sync_version", newVersion);
		if (resetDirty)
		{
			// The version and the cleared dirty flag go in one operation, so they are applied
			// together.
			op.withValue("_dirty", 0);
		}
		mCurrentBatch.addOperation(op.build());
	}


	/**
	 * Stores the sync data of a list.
	 * 
	 * @param listId
	 *            The id of the list.
	 * @param syncData
	 *            An {@link OperationStore} containing the sync data, may be <code>null</code>.
	 * @throws IOException
	 *             If writing the sync data fails.
	 */
	public void setListSyncData(long listId, OperationStore syncData) throws IOException
	{
		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(mListsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		// A null syncData writes null, which clears the sync8 column.
		op.withValue("sync8", syncData == null ? null : syncData.write(Encoding.DEFAULT, true));
		mCurrentBatch.addOperation(op.build());
	}


	/**
	 * Delete the list with the given id. The operation is added to the current batch, so it's persisted when {@link #commitChanges()} is called.
	 * 
	 * @param listId
	 *            The id of the list to remove.
	 */
	public void deleteList(long listId)
	{
		ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(mListsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		mCurrentBatch.addOperation(op.build());
	}


	/**
	 * Change the visibility of a list with the given id.
	 * 
	 * @param listId
	 *            The id of the list to change the visibility for.
	 * @param visible
	 *            <code>true</code> to make it visible, <code>false</code> to make it disappear.
	 */
	public void setListVisibility(long listId, boolean visible)
	{
		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(mListsUri.buildUpon().appendEncodedPath(Long.toString(listId)).build());
		// sync_enabled and visible are always set together, the same way insertList sets them.
		int visibility = visible ? 1 : 0;
		op.withValue("sync_enabled", visibility);
		op.withValue("visible", visibility);
		mCurrentBatch.addOperation(op.build());
	}


	/**
	 * Commit all pending transactions. Call this at the very end.
	 */
	public boolean commitChanges()
	{
		// Pending batches run in the order they were filled. The current batch always runs last.
		for (BatchOperations ops : mPendingBatches)
		{
			// mDirty is accumulated across commits and is cleared only by resetDirty().
			mDirty |= ops.execute();
		}
		mPendingBatches.clear();
		mDirty |= mCurrentBatch.execute();
		return mDirty;
	}


	/**
	 * Just resets the dirty flag.
	 */
	public void resetDirty()
	{
		mDirty = false;
	}


	/**
	 * Loop over all instances of a task series.
	 * 
	 * @param originalInstanceId
	 *            The original task id to query for.
	 * @param cursorCallback2
	 *            A callback for every cursor row.
	 * @return <code>true</code> is successful, <code>false</code> otherwise.
	 */
	@Override
	public boolean readInstances(long originalInstanceId, CursorCallback cursorCallback2)
	{
		// Returns true even when no row matches. In that case the callback is never invoked.
		Cursor cursor = mResolver.query(mInstancesUri, mProjection, "original_instance_id=" + originalInstanceId, null, null);

		if (cursor == null)
		{
			return false;
		}

		try
		{
			while (cursor.moveToNext())
			{
				cursorCallback2.onCursorDone(cursor);
			}
		}
		finally
		{
			cursor.close();
		}

		return true;
	}


	/**
	 * Find an instance by it's id and return all relevant information in the supplied callback.
	 * 
	 * @param taskId
	 *            The task id of the instance to read.
	 * @param cursorCallback
	 *            A callback for the first cursor row.
	 * @return <code>true</code> is successful, <code>false</code> otherwise.
	 */
	@Override
	public boolean readTask(long taskId, CursorCallback cursorCallback)
	{
		Cursor cursor = mResolver.query(mInstancesUri, mProjection, "_id=" + taskId, null, null);

		if (cursor == null)
		{
			return false;
		}

		try
		{
			// Only the first matching row reaches the callback. When no row matches, the method
			// still returns true.
			if (cursor.moveToNext())
			{
				cursorCallback.onCursorDone(cursor);
			}
		}
		finally
		{
			cursor.close();
		}

		return true;
	}


	/**
	 * Reads all tasks of the selected list and loops over them using {@link #forEachInstance(long, long, CursorCallback)}
	 * 
	 * @param listId
	 *            The id of the list for which to add the instances to the callback.
	 * @param cursorCallback
	 *            A callback for every cursor row.
	 */
	public void forEachTaskInList(long listId, CursorCallback cursorCallback)
	{
		Cursor cursor = mResolver.query(mInstancesUri, INSTANCE_PROJECTION, "list_id=" + listId, null, null);

		if (cursor == null)
		{
			return;
		}

		Set<Long> remaining = new HashSet<Long>();
		Set<Long> done = new HashSet<Long>();

		try
		{
			// Rows with a null original_instance_id are reported directly. Other rows only record
			// the id of their original. Example: rows A(null), B(orig 5), C(orig A) report A
			// directly and later load series 5. C is never reported on its own, whether it comes
			// before or after A.
			int originalInstanceIdColNum = cursor.getColumnIndex("original_instance_id");
			int idColNum = cursor.getColumnIndex("_id");
			while (cursor.moveToNext())
			{
				Long instanceId = cursor.getLong(idColNum);
				// Read before the isNull check, but the value is used only when the column is not
				// null.
				Long originalInstanceId = cursor.getLong(originalInstanceIdColNum);
				if (cursor.isNull(originalInstanceIdColNum))
				{
					done.add(instanceId);
					cursorCallback.addFromCursor(cursor);
					// Drops an original that an earlier child row had already queued, so it is not
					// loaded a second time.
					remaining.remove(instanceId);
				}
				else if (!done.contains(originalInstanceId))
				{
					// put "original" task in remaining list, if it hasn't been processed yet
					remaining.add(originalInstanceId);
				}
			}
		}
		finally
		{
			cursor.close();
		}

		// process all daughter instances
		for (Long originalInstanceId : remaining)
		{
			// Only originals never seen as standalone rows in this list get their whole series
			// loaded.
			forEachInstance(listId, originalInstanceId, cursorCallback);
		}

	}


	/**
	 * Reads all instances of a particular task and adds them to a callback.
	 * 
	 * @param listId
	 *            The id of the list the instances should belong to.
	 * @param originalInstanceId
	 *            The id of the first instance.
	 * @param cursorCallback
	 *            A callback for every cursor row.
	 * @return <code>true</code> on success, <code>false</code> otherwise.
	 */
	public boolean forEachInstance(long listId, long originalInstanceId, CursorCallback cursorCallback)
	{
		// The filter on list_id excludes instances of the series that belong to other lists.
		Cursor cursor = mResolver.query(mInstancesUri, mProjection,
			"list_id=" + listId + " and original_instance_id=" + originalInstanceId, null, null);

		if (cursor == null)
		{
			return false;
		}

		try
		{
			while (cursor.moveToNext())
			{
				cursorCallback.addFromCursor(cursor);
			}
		}
		finally
		{
			cursor.close();
		}

		return true;
	}


	public void updateState(long id, boolean state)
	{
	}


	/**
	 * Set the value that's passed to every {@link Task2} created by this store.
	 * 
	 * @param syncTime
	 *            The new value.
	 */
	public void setSyncTime(long syncTime)
	{
		mSyncTime = syncTime;
	}


	/**
	 * Read all lists of the account.
	 * 
	 * @return An array of {@link TaskListRecord}s, one for each list of the account.
	 * @throws IOException
	 *             If the sync data of a list can't be read.
	 */
	public TaskListRecord[] getAllLists() throws IOException
	{
		Cursor cursor = mResolver.query(mListsUri, new String[] { "_id", "_sync_id", "sync_version",
			"sync_enabled", "list_color", "list_name", "_dirty", "sync8" }, "account_name=? AND account_type=?", new String[] {
			mAccountName, mAccountType }, null);

		if (cursor == null)
		{
			return new TaskListRecord[0];
		}

		TaskListRecord[] lists;

		try
		{
			// The array is sized by getCount() and filled in cursor order.
			lists = new TaskListRecord[cursor.getCount()];
			int pos = 0;
			while (cursor.moveToNext())
			{
				// Indexes 0 to 7 follow the projection order above, so reordering the projection
				// breaks this. enabled requires sync_enabled == 1, while dirty accepts any value >
				// 0.
				lists[pos] = new TaskListRecord(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1, cursor.getInt(4),
					cursor.getString(5), cursor.getInt(6) > 0, new OperationStore().read(Encoding.DEFAULT, cursor.getBlob(7)));
				++pos;
			}
		}
		finally
		{
			cursor.close();
		}
		return lists;
	}


	/**
	 * Insert a new list. This adds the insert operation to the current batch, it's only persisted after calling {@link #commitChanges()}.
	 * 
	 * @param listName
	 *            The name of the new list.
	 * @param syncId
	 *            The sync id of the new list.
	 * @param colorKey
	 *            The color of the new list.
	 * @param pVisible
	 *            Whether the new list is synced and visible.
	 */
	public void insertList(String listName, String syncId, int colorKey, boolean pVisible)
	{
		// The list owner is set to the account name. Like every other list change, the insert
		// takes effect only on commitChanges().
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(mListsUri);
		op.withValue("account_type", mAccountType);
		op.withValue("account_name", mAccountName);
		op.withValue("list_owner", mAccountName);
		op.withValue("sync_enabled", pVisible ? 1 : 0);
		op.withValue("visible", pVisible ? 1 : 0);
		op.withValue("list_access_level", 10);
		op.withValue("_sync_id", syncId);
		op.withValue("list_name", listName);
		op.withValue("list_color", colorKey);
		mCurrentBatch.addOperation(op.build());
	}


	/**
	 * Data object representing a task list.
	 * 
	 */
	public class TaskListRecord
	{
		/**
		 * Plain immutable snapshot of one row from getAllLists().
		 */
		public final long id;
		public final String syncId;
		public final String syncVersion;
		public final boolean enabled;
		public final int color;
		public final String name;
		public final boolean dirty;
		public final OperationStore syncBlob;


		TaskListRecord(long id, String syncId, String syncVersion, boolean enabled, int color, String name, boolean dirty, OperationStore syncBlob)
		{
			this.id = id;
			this.syncId = syncId;
			this.syncVersion = syncVersion;
			this.enabled = enabled;
			this.color = color;
			this.name = name;
			this.dirty = dirty;
			this.syncBlob = syncBlob;
		}
	}


	/**
	 * 
	 * @see org.dmfs.tasks.TaskStore#isPinnedSupported()
	 */
	@Override
	public boolean isPinnedSupported()
	{
		return mPinnedSupported;
	}


	/**
	 * Check if a task has pending changes.
	 * 
	 * @param listId
	 *            The id of the list.
	 * @param originalInstanceId
	 *            The id of a task in question
	 * @return <code>true</code> if there is at least one dirty or deleted instance, <code>false</code> otherwise.
	 */
	@Override
	public boolean hasPendingChanges(long listId, long originalInstanceId)
	{
		// A null cursor is reported as "no pending changes".
		Cursor cursor = mResolver.query(mInstancesUri, INSTANCE_PROJECTION, "list_id=" + listId + " and original_instance_id="
			+ originalInstanceId + " and (_dirty=1 or _deleted=1)", null, null);

		if (cursor == null)
		{
			return false;
		}

		try
		{
			return cursor.getCount() > 0;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Probes the provider by querying only "pinned". A provider without that column throws, and
	 * the exception is treated as "missing".
	 */
	public boolean hasPinnedColumn()
	{
		Cursor cursor = null;
		try
		{
			try
			{
				// "_id=0" keeps the probe cheap, because only the projection matters here, not the
				// result.
				cursor = mResolver.query(mInstancesUri, new String[] { "pinned" }, "_id=0", null, null);
				if (cursor == null)
				{
					return false;
				}

				// Moving the cursor makes the query actually run, so a missing column surfaces
				// inside this try.
				cursor.moveToFirst();

				Log2.debug("org.dmfs.tasks.TaskManager", "pinned column is be PRESENT");
				return true;
			}
			catch (Exception ex)
			{
				Log2.debug("org.dmfs.tasks.TaskManager", "pinned column is MISSING");
				return false;
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
}
