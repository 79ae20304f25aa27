/*
 * Seeds an account with PERIODICSYNC and a 3600000 ms SYNCINTERVAL, turns on automatic calendar
 * sync, and calls BootBroadcastReceiver directly with a boot intent. The test then takes the next
 * scheduled alarm, extracts the intent its PendingIntent carries, and passes that intent to
 * AutoSyncBroadcastReceiver. Finally it counts the sync requests made on the calendar authority.
 */
package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import org.dmfs.caldav.lib.AppResources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;


/**
 * Boot arms the auto-sync alarm of an account with periodic sync, and the alarm requests a calendar sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest
{
	@Test
	public void testBootSchedulesAlarmThatRequestsSync()
	{
		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account("test", context.getString(AppResources.StringResources.account_type));
		AccountManager accountManager = AccountManager.get(context);
		shadowOf(accountManager).addAccount(account);
		accountManager.setUserData(account, "PERIODICSYNC", "true");
		accountManager.setUserData(account, "SYNCINTERVAL", "3600000");
		// Automatic sync is turned on for the calendar authority before the boot receiver runs.
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);

		new BootBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

		ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The repeat interval equals the stored SYNCINTERVAL: 3600000 ms is one hour.
		assertEquals(3600000, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AutoSyncBroadcastReceiver.class.getName(), fired.getComponent().getClassName());

		new AutoSyncBroadcastReceiver().onReceive(context, fired);
		// A single delivered alarm must produce exactly one sync request.
		assertEquals(1, ShadowContentResolver.getStatus(account, "com.android.calendar").syncRequests);
	}
}
