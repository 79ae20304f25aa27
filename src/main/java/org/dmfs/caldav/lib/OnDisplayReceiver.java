package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.dmfs.caldav.lib.AppResources.StringResources;
import org.dmfs.log.Log2;

/**
 * This receiver listens for display ON, checks if account "sync on display on" is enabled and syncs such accounts.
 * Sync started only if not already running.
 */
public class OnDisplayReceiver extends BroadcastReceiver
{
	/**
	 * Starting at 0 means the first screen-on always passes the five-minute cooldown.
	 */
	private long lastSyncTime = 0;
	private Thread syncThread = null;

	public OnDisplayReceiver(Context context)
	{

	}

	/**
	 * Waits up to about 30 seconds for a network, then requests a sync for eligible accounts.
	 * Every exit path clears syncThread under the receiver lock so the next screen-on can start a
	 * new thread.
	 */
	class AutoSyncThread extends Thread
	{
		private final Context appContext;

		public AutoSyncThread(Context context)
		{
			appContext = context;
		}

		@Override
		public void run()
		{
			ConnectivityManager cm = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
			/** wait until network is available **/
			int timeout = 0;
			// Polls once per second. After 31 failed checks (30 sleeps, about 30 s) the thread
			// gives up.
			while (true)
			{
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null && ni.isAvailable() && ni.isConnected())
				{
					break;
				}
				/*
				 * If there's persistent failure to obtain network connectivity, then we don't want the thread to live forever in the background. So, we'll
				 * set a fairly arbitrary cut-off for how long this can go on, then give up.
				 */
				if (++timeout > 30)
				{
					Log2.info("org.dmfs.caldav.lib.OnDisplayReceiver", "network not ready after 30 seconds - not syncing");
					synchronized (OnDisplayReceiver.this)
					{
						syncThread = null;
					}
					return;
				}
				// An interrupt only cuts the current sleep short; polling continues.
				try
				{
					sleep(1000);
				}
				catch (InterruptedException ie)
				{
				}
			}
			try
			{
				sleep(333); /** wait a few ms after network is up **/
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			AccountManager am = AccountManager.get(appContext);
			Account[] calDavAccounts = am.getAccountsByType(appContext.getString(StringResources.account_type));
			Bundle newExtras = new Bundle();
			newExtras.putBoolean("REQUESTAUTOSYNC", true);
			// An account is synced only if system auto-sync is on for the calendar authority and
			// its own sync_on_display_on flag is "true".
			for (Account acc : calDavAccounts)
			{
				/*
				 * look for accounts that are enabled for sync on display-on, we check for individual calendar sync in pre-sync, so sync each enabled account
				 * here
				 */
				if (ContentResolver.getSyncAutomatically(acc, "com.android.calendar")
					&& Boolean.parseBoolean(am.getUserData(acc, "sync_on_display_on")))
				{
					Log2.info("org.dmfs.caldav.lib.OnDisplayReceiver", "auto-syncing " + acc.name);
					ContentResolver.requestSync(acc, "com.android.calendar", newExtras);
				}
			}

			// Set only after a sync request round. Giving up on the network does not start the
			// cooldown.
			lastSyncTime = System.currentTimeMillis();
			synchronized (OnDisplayReceiver.this)
			{
				syncThread = null;
			}
		}

	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			synchronized (this)
			{
				if (syncThread != null)
				{
					Log2.debug("org.dmfs.caldav.lib.OnDisplayReceiver", "OnDisplayReceiver thread already running");
					return; /** thread already running **/
				}
				// 1000 * 60 * 5 = 300000 ms, so a screen-on within five minutes of the last round
				// is ignored.
				if ((System.currentTimeMillis() - lastSyncTime) < (1000 * 60 * 5))
				{
					return;
				}
				// The check and the assignment happen together under the lock, so at most one
				// thread runs. start() happens outside the lock.
				syncThread = new AutoSyncThread(context);
			}
			syncThread.start();
		}
	}
}
