package org.dmfs.caldav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncAdapterType;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.dmfs.carddav.lib.DebugPreferenceEditor;
import org.dmfs.carddav.lib.PushSetterActivtiy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;


/**
 * The account settings screens: editing the sync interval re-registers the periodic sync, and the user data is written back.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPreferenceEditorTest
{
	private final Account mAccount = new Account("user@example.com", "org.dmfs.caldav.account");


	@SuppressWarnings("deprecation")
	@Test
	public void testChangingTheSyncIntervalReRegistersThePeriodicSync()
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(mAccount);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", mAccount.type, true, true) });
		AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(mAccount, "PERIODICSYNC", "true");
		AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(mAccount, "SYNCINTERVAL", "3600000");

		ActivityController<AccountPreferenceEditor> controller = Robolectric.buildActivity(AccountPreferenceEditor.class,
			new Intent().putExtra("account", mAccount)).setup();
		AccountPreferenceEditor editor = controller.get();
		assertTrue(((CheckBoxPreference) editor.findPreference("sync_auto")).isChecked());
		ListPreference interval = (ListPreference) editor.findPreference("syncinterval");
		assertEquals("3600000", interval.getValue());

		interval.setValue("21600000");
		controller.pause().stop().destroy();

		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(mAccount, "com.android.calendar");
		assertEquals(1, syncs.size());
		assertEquals(21600, syncs.get(0).period);
		assertEquals("21600000", AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(mAccount, "SYNCINTERVAL"));
	}


	@SuppressWarnings("deprecation")
	@Test
	public void testContactsDebugAndPushSettings()
	{
		Account account = new Account("user@example.com", RuntimeEnvironment.getApplication().getString(org.dmfs.carddav.lib.R.string.account_type));
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);

		org.dmfs.carddav.lib.AccountPreferenceEditor editor = Robolectric.buildActivity(org.dmfs.carddav.lib.AccountPreferenceEditor.class,
			new Intent().putExtra("account", account)).setup().get();
		assertNotNull(editor.findPreference("proxy_type"));
		assertNull(editor.findPreference("enable_push"));

		// the push setter link makes the push option visible
		Robolectric.buildActivity(PushSetterActivtiy.class, new Intent(Intent.ACTION_VIEW, Uri.parse("org.dmfs.davsync.push://settings/enable"))).setup();
		editor = Robolectric.buildActivity(org.dmfs.carddav.lib.AccountPreferenceEditor.class, new Intent().putExtra("account", account)).setup().get();
		assertNotNull(editor.findPreference("enable_push"));

		assertNotNull(Robolectric.buildActivity(DebugPreferenceEditor.class).setup().get().findPreference("debug_options_log_to_file"));
	}
}
