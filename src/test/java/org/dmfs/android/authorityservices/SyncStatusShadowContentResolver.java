package org.dmfs.android.authorityservices;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;


/**
 * Robolectric's {@link ShadowContentResolver} plus the sync status listener calls it leaves to a missing system service.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadowContentResolver extends ShadowContentResolver
{
	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback)
	{
		return callback;
	}


	@Implementation
	protected static void removeStatusChangeListener(Object handle)
	{
	}
}
