/*
 * Hands the system the binder of one process-wide TaskSyncAdapter, created lazily on first
 * onCreate under a static lock.
 */
package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TaskSyncService extends Service
{
	private static final Object lock = new Object();
	private static TaskSyncAdapter syncAdapter = null;


	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}


	@Override
	public void onCreate()
	{
		synchronized (lock)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new TaskSyncAdapter(getApplicationContext(), true);
			}
		}
	}

}
