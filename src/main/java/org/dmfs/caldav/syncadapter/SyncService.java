/*
 * Bound by the system to reach the calendar sync adapter. One CalendarSyncAdapter per process is
 * created lazily under a lock. Before API 26 it also starts SyncTriggerHelperService.
 */
package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class SyncService extends Service
{
	private static final Object lock = new Object();
	private static CalendarSyncAdapter syncAdapter = null;


	@Override
	public IBinder onBind(Intent intent)
	{
		// The adapter is only non-null after onCreate has run.
		return syncAdapter.getSyncAdapterBinder();
	}


	@Override
	public void onCreate()
	{
		synchronized (lock)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
			}

		}
		if (Build.VERSION.SDK_INT < 26)
		{
			startService(new Intent(this, SyncTriggerHelperService.class));
		}
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
