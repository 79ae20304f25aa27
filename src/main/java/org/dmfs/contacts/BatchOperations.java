package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.log.Log2;

/**
 * provides some convenience methods which ease the process of constructing batch operations
 */
public class BatchOperations
{
	private final ContentResolver resolver;
	/**
	 * Queued operations are applied in list order. execute() clears the queue after every attempt,
	 * successful or not.
	 */
	ArrayList<ContentProviderOperation> operations;
	private ContentProviderResult[] results;
	private final String tag = "org.dmfs.carddav.syncadapter.BatchOperations";
	private final String authority;


	public BatchOperations(ContentResolver resolver, String authority)
	{
		this.resolver = resolver;
		this.operations = new ArrayList<ContentProviderOperation>();
		this.authority = authority;
	}


	public int count()
	{
		return this.operations.size();
	}


	/**
	 * Get the id of the item that was inserted or updated by the operation on position idx. This is only meaningful for insert operations.
	 * 
	 * @param idx
	 * @return the id of the inserted element or -1 if the operation was not an insert operation.
	 */
	public long getResultId(int idx)
	{
		// results stays null until the first successful execute() and then holds the last
		// successful batch. idx is the position the operation had in that batch.
		if (this.results == null)
			return -1;

		ContentProviderResult result = this.results[idx];
		if (result.uri == null)
			return -1;
		try
		{
			// parseId throws when the last path segment is not a number. That case, like any other
			// failure here, yields -1.
			return ContentUris.parseId(result.uri);
		}
		catch (Exception e)
		{
			return -1;
		}
	}


	public void setOperation(int position, ContentProviderOperation operation)
	{
		this.operations.set(position, operation);
	}


	public void addOperation(ContentProviderOperation operation)
	{
		this.operations.add(operation);
	}


	public void setOperations(List<ContentProviderOperation> operations)
	{
		// Copies the list, so later changes to the caller's list do not alter the queue.
		this.operations = new ArrayList<ContentProviderOperation>(operations);
	}


	/**
	 * executes all operations as batch.
	 * 
	 * @return <code>true</code> if no operation threw an exception, <code>false</code> otherwise.
	 */
	public boolean execute()
	{
		// An empty queue never reaches the provider and leaves earlier results unchanged.
		if (operations.size() == 0)
		{
			return false;
		}

		Log2.d(tag, "executing " + this.operations.size() + " database operations");
		try
		{
			results = this.resolver.applyBatch(authority, this.operations);
		}
		catch (OperationApplicationException e)
		{
			Log2.e(tag, "storing contact data failed", e);
			// The queue is dropped on failure too, so the next execute() does not retry these
			// operations.
			operations.clear();
			return false;
		}
		catch (RemoteException e)
		{
			Log2.e(tag, "storing contact data failed", e);
			operations.clear();
			return false;
		}
		Log2.i(tag, "execution finished");
		operations.clear();
		return true;
	}
}
