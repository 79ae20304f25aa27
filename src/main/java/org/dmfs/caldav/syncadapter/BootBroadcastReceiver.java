/*
 * Runs when its broadcast arrives. It starts SyncTriggerHelperService on pre-API-26 devices, then
 * sets a repeating alarm for each account whose user data enables periodic sync. The alarm fires
 * AutoSyncBroadcastReceiver. onReceive must fill the context and alarmManager fields before
 * scheduleAutoSync runs.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import org.dmfs.caldav.lib.AppResources;
import org.dmfs.log.Log2;

public class BootBroadcastReceiver extends BroadcastReceiver
{
	private Context context;
	private AlarmManager alarmManager;


	private void scheduleAutoSync(Account account, long syncFrequency)
	{
		Intent intent = new Intent(context, AutoSyncBroadcastReceiver.class);
		// Request code 0 and the same intent are used for every account, so every call resolves to
		// one PendingIntent. Cancelling it removes the alarm set for any earlier account, and one
		// alarm remains.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		alarmManager.cancel(pendingIntent);
		// The first firing is due now, and later ones repeat every syncFrequency milliseconds.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), syncFrequency, pendingIntent);

	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;

		if (Build.VERSION.SDK_INT < 26)
		{
			context.startService(new Intent(context, SyncTriggerHelperService.class));
		}
		alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

		AccountManager accountManager = AccountManager.get(this.context);
		for (Account account : accountManager.getAccountsByType(context.getString(AppResources.StringResources.account_type)))
		{
			if (Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC")))
			{
				Log2.info("org.dmfs.caldav.syncadapter.BootBroadcastReceiver", "enable auto sync for " + account.name);
				// When PERIODICSYNC parses to true, SYNCINTERVAL must hold a number, or
				// Long.valueOf throws.
				scheduleAutoSync(account, Long.valueOf(accountManager.getUserData(account, "SYNCINTERVAL")));
			}
		}
	}
}
