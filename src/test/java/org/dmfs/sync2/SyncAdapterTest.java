package org.dmfs.sync2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.os.Bundle;

import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;


/**
 * The trial period (R.string.trial_period) is over: a sync is refused before doSync and the log says why.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest
{
	@Test
	public void testRefusesToSyncAfterTheTrial()
	{
		Context context = RuntimeEnvironment.getApplication();
		// log at info level, as a user who turned on the debug log
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("file_log_level", "4").commit();
		// the host lists the sync adapters of the account type
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
			new SyncAdapterType("com.android.calendar", context.getString(R.string.account_type), true, true) });
		final boolean[] synced = new boolean[1];
		SyncAdapter adapter = new SyncAdapter(context, false)
		{
			@Override
			protected boolean doSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
				ServerSettings serverSettings)
			{
				synced[0] = true;
				return true;
			}
		};

		adapter.onPerformSync(new Account("alice", context.getString(R.string.account_type)), new Bundle(), "com.android.calendar", null, new SyncResult());

		assertFalse(synced[0]);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("org.dmfs.syncadapter.SyncAdapter"))
		{
			logged |= item.msg.contains("trial period is over");
		}
		assertTrue(logged);
	}
}
