/*
 * Wraps another ContentOperation and adds the calendar access level column to the builder it
 * returns; since it is itself a ContentOperation, such wrappers can be nested to build up one row.
 */
package org.dmfs.dav.resources;

import android.content.ContentProviderOperation;
import android.provider.CalendarContract.Calendars;

import org.dmfs.android.c.a.ContentOperation;
import org.dmfs.android.e.OperationTable;

/**
 * Adds an access level to the {@link ContentProviderOperation}.
 */
public final class AccessLevelOperation implements ContentOperation
{
	private final ContentOperation mInner;
	private final int mAccessLevel;


	public AccessLevelOperation(int accessLevel, ContentOperation inner)
	{
		mInner = inner;
		mAccessLevel = accessLevel;
	}


	@Override
	public ContentProviderOperation.Builder a(OperationTable contentProviderUri, ContentProviderOperation.Builder oBuilder)
	{
		// The inner operation runs first, so a withValue here for the same column replaces
		// whatever it put.
		oBuilder = mInner.a(contentProviderUri, oBuilder);
		return oBuilder.withValue(Calendars.CALENDAR_ACCESS_LEVEL, mAccessLevel);
	}
}
