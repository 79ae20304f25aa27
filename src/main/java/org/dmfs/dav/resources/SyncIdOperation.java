package org.dmfs.dav.resources;

import android.content.ContentProviderOperation;
import android.provider.CalendarContract.Calendars;

import java.net.URI;

import org.dmfs.android.c.a.b_2;
import org.dmfs.android.e.n;

/**
 * Adds a <code>_sync_id</code> to the calendar resource.
 */
public final class SyncIdOperation implements b_2
{
	private final b_2 mInner;
	private final URI mSyncId;


	public SyncIdOperation(URI syncId, b_2 inner)
	{
		mInner = inner;
		mSyncId = syncId;
	}


	@Override
	public ContentProviderOperation.Builder a(n contentProviderUri, ContentProviderOperation.Builder oBuilder)
	{
		oBuilder = mInner.a(contentProviderUri, oBuilder);
		// Stores the URI's string form and overrides any sync id the inner operation set. A null
		// syncId throws NullPointerException here.
		return oBuilder.withValue(Calendars._SYNC_ID, mSyncId.toString());
	}
}
