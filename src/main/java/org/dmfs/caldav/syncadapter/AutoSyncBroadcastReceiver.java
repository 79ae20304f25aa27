/*
 * Receives the periodic broadcast and requests a calendar sync for accounts that rely on it rather
 * than on a system periodic sync.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.dmfs.caldav.lib.AppResources;
import org.dmfs.log.Log2;

/**
 * Simply triggers an auto-sync for every auto-sync enabled account that doesn't have a periodic sync attached.
 */
public class AutoSyncBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log2.info("org.dmfs.caldav.syncadapter.AutoSyncBroadcastReceiver", "received AutoSyncBroadCast");
		// sync all accounts with auto-sync enabled
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context.getString(AppResources.StringResources.account_type));

		Bundle extras = new Bundle();
		// The same extras bundle is reused for every request and marks each sync as triggered by
		// this auto-sync path.
		extras.putBoolean("REQUESTAUTOSYNC", true);

		for (Account account : accounts)
		{
			// Both tests are needed: an account with auto sync on and a registered periodic sync
			// is left alone, so it is not synced twice.
			if (ContentResolver.getSyncAutomatically(account, "com.android.calendar")
				&& ContentResolver.getPeriodicSyncs(account, "com.android.calendar").size() == 0)
			{
				Log2.info("org.dmfs.caldav.syncadapter.AutoSyncBroadcastReceiver", "auto-syncing " + account.name);
				ContentResolver.requestSync(account, "com.android.calendar", extras);
			}
		}
	}
}
