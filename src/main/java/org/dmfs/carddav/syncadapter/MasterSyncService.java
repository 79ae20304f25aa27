/*
 * Android service that creates one SyncAdapter, shared by every instance of this service in the
 * process, under a lock in onCreate and returns its binder from onBind, so onBind depends on
 * onCreate having run first.
 */
package org.dmfs.carddav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MasterSyncService extends Service
{
	private static SyncAdapter syncAdapter = null;
	private static final Object SYNC_LOCK = new Object();


	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}


	@Override
	public void onCreate()
	{
		synchronized (SYNC_LOCK)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}
}
