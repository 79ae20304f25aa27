/*
 * Task sync service variant that keeps its own static TaskSyncAdapter and lock instead of the ones
 * held by TaskSyncService.
 */
package org.dmfs.caldav.syncadapter;

import android.content.Intent;
import android.os.IBinder;

public class MirakelSyncService extends TaskSyncService
{

	private static final Object lock = new Object();
	private static TaskSyncAdapter syncAdapter = null;


	@Override
	public IBinder onBind(Intent intent)
	{
		return MirakelSyncService.syncAdapter.getSyncAdapterBinder();
	}


	@Override
	public void onCreate()
	{
		synchronized (MirakelSyncService.lock)
		{
			if (MirakelSyncService.syncAdapter == null)
			{
				// Created at most once per process under the lock; later service instances reuse
				// it.
				MirakelSyncService.syncAdapter = new TaskSyncAdapter(getApplicationContext(), true);
			}
		}
	}

}
