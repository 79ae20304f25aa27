/*
 * Wraps another ContentOperation and, after that operation has filled the builder, writes the
 * given URI as text into the calendar _sync_id column.
 */
package org.dmfs.dav.resources;

import android.content.ContentProviderOperation;
import android.provider.CalendarContract.Calendars;

import java.net.URI;

import org.dmfs.android.c.a.ContentOperation;
import org.dmfs.android.e.OperationTable;

/**
 * Adds a <code>_sync_id</code> to the calendar resource.
 */
public final class SyncIdOperation implements ContentOperation
{
	private final ContentOperation mInner;
	private final URI mSyncId;


	public SyncIdOperation(URI syncId, ContentOperation inner)
	{
		mInner = inner;
		mSyncId = syncId;
	}


	@Override
	public ContentProviderOperation.Builder a(OperationTable contentProviderUri, ContentProviderOperation.Builder oBuilder)
	{
		oBuilder = mInner.a(contentProviderUri, oBuilder);
		// mSyncId must be non-null here because toString is called on it; the URI's string form is
		// stored unchanged.
		return oBuilder.withValue(Calendars._SYNC_ID, mSyncId.toString());
	}
}
