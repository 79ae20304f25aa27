package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import org.dmfs.caldav.lib.OnDisplayReceiver;


/**
 * A long-lived service that keeps an {@link OnDisplayReceiver} registered for {@link Intent#ACTION_SCREEN_ON}, which is delivered only to
 * receivers registered at runtime. Started after boot and by the {@link SyncService} below API 26.
 */
public class SyncTriggerHelperService extends Service
{
	private OnDisplayReceiver mReceiver;


	@Override
	public void onCreate()
	{
		super.onCreate();
		mReceiver = new OnDisplayReceiver(this);
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}


	@Override
	public void onDestroy()
	{
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
