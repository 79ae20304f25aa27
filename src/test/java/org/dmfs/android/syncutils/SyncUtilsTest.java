/*
 * Drives TriggerSyncActivity and AppUpdatedBroadcastReceiver under Robolectric, where
 * ShadowContentResolver records syncable flags, sync requests and the master auto-sync switch. A
 * sync request with an account extra must ask only that account's syncable authorities, flagged as
 * manual, and then finish. Without an extra, only accounts whose type has an authenticator in this
 * package are synced. After an app update the receiver posts a warning only while auto-sync is
 * off. The warning's action re-enters the same receiver, which turns auto-sync on and replaces the
 * warning under the same notification id.
 */
package org.dmfs.android.syncutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;


/**
 * "Sync now" requests a sync of each syncable authority; an app update warns when auto-sync is off and its notification turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncUtilsTest
{
	/**
	 * Robolectric's application, used to reach the account manager, the notification manager and
	 * string resources.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();


	@Test
	public void testSyncNowRequestsEachSyncableAuthority()
	{
		Account account = new Account("one", "org.dmfs.account.test");
		// All three authorities have adapters for the account's type, but contacts is marked not
		// syncable (0) below, so it is the case that must get no request.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", account.type, true, true),
			new SyncAdapterType("org.dmfs.tasks", account.type, true, true), new SyncAdapterType("com.android.contacts", account.type, true, true) });
		ContentResolver.setIsSyncable(account, "com.android.calendar", 1);
		ContentResolver.setIsSyncable(account, "org.dmfs.tasks", 1);
		ContentResolver.setIsSyncable(account, "com.android.contacts", 0);

		// The account is passed as the "account" extra. Requests and finishing are expected to
		// happen during create(), so the checks can follow right after create().get().
		Activity activity = Robolectric.buildActivity(TriggerSyncActivity.class, new Intent(Intent.ACTION_SYNC).putExtra("account", account)).create().get();

		assertEquals(1, ShadowContentResolver.getStatus(account, "com.android.calendar").syncRequests);
		assertEquals(1, ShadowContentResolver.getStatus(account, "org.dmfs.tasks").syncRequests);
		assertEquals(0, ShadowContentResolver.getStatus(account, "com.android.contacts").syncRequests);
		// A user-triggered sync must carry SYNC_EXTRAS_MANUAL in its extras.
		assertTrue(ShadowContentResolver.getStatus(account, "org.dmfs.tasks").syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
		assertTrue(activity.isFinishing());
	}


	@Test
	public void testSyncNowWithoutAccountSyncsOnlyThisAppsAccounts()
	{
		Account mine = new Account("mine", "org.dmfs.account.test");
		Account other = new Account("other", "com.example.account");
		AccountManager accountManager = AccountManager.get(mContext);
		// An authenticator for mine's type registered under this package is what makes mine this
		// app's account; other's type has no authenticator here.
		shadowOf(accountManager).addAuthenticator(new AuthenticatorDescription(mine.type, mContext.getPackageName(), 0, 0, 0, 0));
		shadowOf(accountManager).addAccount(mine);
		shadowOf(accountManager).addAccount(other);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", mine.type, true, true) });
		ContentResolver.setIsSyncable(mine, "com.android.calendar", 1);
		// other is also syncable for the calendar, so its zero count below shows it was left out
		// even though it could have been synced.
		ContentResolver.setIsSyncable(other, "com.android.calendar", 1);

		// No account extra is given, so the activity has to find the accounts itself.
		Robolectric.buildActivity(TriggerSyncActivity.class, new Intent(Intent.ACTION_SYNC)).create();

		assertEquals(1, ShadowContentResolver.getStatus(mine, "com.android.calendar").syncRequests);
		assertEquals(0, ShadowContentResolver.getStatus(other, "com.android.calendar").syncRequests);
	}


	@Test
	public void testAppUpdateWarnsWhenAutoSyncIsOffAndItsActionTurnsItOn() throws Exception
	{
		NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);

		ContentResolver.setMasterSyncAutomatically(true);
		new AppUpdatedBroadcastReceiver().onReceive(mContext, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// With auto-sync on, nothing may be posted under this notification id.
		assertNull(shadowOf(notificationManager).getNotification(989072349));

		ContentResolver.setMasterSyncAutomatically(false);
		new AppUpdatedBroadcastReceiver().onReceive(mContext, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		Notification warning = shadowOf(notificationManager).getNotification(989072349);
		assertEquals(mContext.getString(R.string.sync_disabled_notification_title), warning.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// This compares against the literal text rather than a resource lookup, so it pins the
		// resolved wording of the message.
		assertEquals("DAV Sync syncs only while auto-sync is on.", warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the action's broadcast resolves to the manifest's receiver
		Intent action = shadowOf(warning.actions[0].actionIntent).getSavedIntent();
		// Resolving the action only shows that delivery would reach this receiver. The
		// PendingIntent itself is never sent, so onReceive is called directly with the saved
		// intent.
		assertEquals(AppUpdatedBroadcastReceiver.class.getName(), mContext.getPackageManager().queryBroadcastReceivers(action, 0).get(0).activityInfo.name);
		new AppUpdatedBroadcastReceiver().onReceive(mContext, action);

		// Handling the action turns master sync on and posts the enabled title under the warning's
		// id.
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertEquals(mContext.getString(R.string.sync_enabled_notification_title),
			shadowOf(notificationManager).getNotification(989072349).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The enabled notification replaced the warning instead of being added beside it, so no
		// more than one notification exists.
		assertFalse(shadowOf(notificationManager).getAllNotifications().size() > 1);
	}
}
