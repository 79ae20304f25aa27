package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.net.Uri;

import org.dmfs.contacts.BatchOperations;


/**
 * Writes one task of a list to the task provider as a sync adapter. The operation is added to a {@link BatchOperations} by {@link #commit()}.
 */
public class Task2
{
	private final Uri mTasksUri;
	private final long mTaskId;
	private final String mSyncId;
	private final long mListId;
	private final BatchOperations mBatch;
	private ContentProviderOperation.Builder mBuilder;


	/**
	 * Create an editor of an existing task.
	 */
	public Task2(String authority, String accountName, String accountType, long taskId, long listId, BatchOperations batch)
	{
		this(authority, accountName, accountType, taskId, null, listId, batch);
	}


	/**
	 * Create an editor of a new task with the given sync id.
	 */
	public Task2(String authority, String accountName, String accountType, String syncId, long listId, BatchOperations batch)
	{
		this(authority, accountName, accountType, -1, syncId, listId, batch);
	}


	private Task2(String authority, String accountName, String accountType, long taskId, String syncId, long listId, BatchOperations batch)
	{
		mTasksUri = Uri.parse("content://" + authority + "/tasks").buildUpon().appendQueryParameter("account_name", accountName)
			.appendQueryParameter("account_type", accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
		mTaskId = taskId;
		mSyncId = syncId;
		mListId = listId;
		mBatch = batch;
	}


	/**
	 * Start an update of the task that stores the given sync id and version and clears the dirty flag.
	 * 
	 * @return The {@link ContentProviderOperation.Builder} for the other values.
	 */
	public ContentProviderOperation.Builder update(String syncId, String version, boolean isInstance)
	{
		mBuilder = ContentProviderOperation.newUpdate(mTasksUri.buildUpon().appendEncodedPath(Long.toString(mTaskId)).build());
		return withSyncValues(syncId, version, isInstance);
	}


	/**
	 * Start the insert of a new task into the list with the given sync id and version.
	 * 
	 * @return The {@link ContentProviderOperation.Builder} for the other values.
	 */
	public ContentProviderOperation.Builder insert(String syncId, String version, boolean isInstance)
	{
		mBuilder = ContentProviderOperation.newInsert(mTasksUri).withValue("list_id", mListId);
		return withSyncValues(syncId == null ? mSyncId : syncId, version, isInstance);
	}


	/**
	 * Delete the task.
	 */
	public void delete()
	{
		mBuilder = ContentProviderOperation.newDelete(mTasksUri.buildUpon().appendEncodedPath(Long.toString(mTaskId)).build());
	}


	/**
	 * Add the operation to the batch.
	 */
	public void commit()
	{
		if (mBuilder != null)
		{
			mBatch.addOperation(mBuilder.build());
			mBuilder = null;
		}
	}


	private ContentProviderOperation.Builder withSyncValues(String syncId, String version, boolean isInstance)
	{
		// an instance keeps the sync id of its original task
		return mBuilder.withValue(isInstance ? "original_instance_sync_id" : "_sync_id", syncId).withValue("sync_version", version)
			.withValue("_dirty", 0);
	}
}
