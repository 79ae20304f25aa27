/*
 * Tests the calendar and contacts account settings screens. Each test gives a screen its account
 * in the "account" extra, changes preferences, and then runs pause, stop and destroy. Only after
 * that does it read AccountManager user data and ContentResolver periodic syncs, so the assertions
 * check what the screens left behind. The push test opens PushSetterActivtiy between two contacts
 * screens, showing that its setting outlives the activity that set it.
 */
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
import android.os.Bundle;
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
	/**
	 * Calendar account type for the calendar screen; the contacts tests build their own account
	 * with the carddav resource type.
	 */
	private final Account mAccount = new Account("user@example.com", "org.dmfs.caldav.account");


	@SuppressWarnings("deprecation")
	@Test
	public void testChangingTheSyncIntervalReRegistersThePeriodicSync()
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(mAccount);
		// Registers a sync adapter for the calendar authority on this account type, so periodic
		// syncs can be stored for it.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", mAccount.type, true, true) });
		AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(mAccount, "PERIODICSYNC", "true");
		// Seeded user data: PERIODICSYNC "true" appears as sync_auto checked, and SYNCINTERVAL in
		// ms appears as the interval value.
		AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(mAccount, "SYNCINTERVAL", "3600000");

		ActivityController<AccountPreferenceEditor> controller = Robolectric.buildActivity(AccountPreferenceEditor.class,
			new Intent().putExtra("account", mAccount)).setup();
		AccountPreferenceEditor editor = controller.get();
		assertTrue(((CheckBoxPreference) editor.findPreference("sync_auto")).isChecked());
		ListPreference interval = (ListPreference) editor.findPreference("syncinterval");
		assertEquals("3600000", interval.getValue());

		// 21600000 ms is 6 hours. The periodic sync stores seconds, so the period asserted below
		// is 21600000 / 1000 = 21600.
		interval.setValue("21600000");
		controller.pause().stop().destroy();

		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(mAccount, "com.android.calendar");
		// Exactly one periodic sync remains, so the old 3600 s entry was replaced rather than kept
		// beside the new one.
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
		// The contacts screen offers proxy settings but hides the push option until the push link
		// is opened.
		assertNull(editor.findPreference("enable_push"));

		// the push setter link makes the push option visible
		Robolectric.buildActivity(PushSetterActivtiy.class, new Intent(Intent.ACTION_VIEW, Uri.parse("org.dmfs.davsync.push://settings/enable"))).setup();
		// A fresh editor instance now shows enable_push.
		editor = Robolectric.buildActivity(org.dmfs.carddav.lib.AccountPreferenceEditor.class, new Intent().putExtra("account", account)).setup().get();
		assertNotNull(editor.findPreference("enable_push"));

		// The debug editor is built without an intent and still offers the log-to-file option.
		assertNotNull(Robolectric.buildActivity(DebugPreferenceEditor.class).setup().get().findPreference("debug_options_log_to_file"));
	}


	/**
	 * Each setting the syncs read, changed on the screens, is stored in the user data under the name the sync reads, and the long-term window is a
	 * periodic sync of its own, which the calendar sync tells apart by its "sync_window" extra.
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void testSettingsReachTheSyncs()
	{
		AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accountManager).addAccount(mAccount);
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", mAccount.type, true, true) });
		accountManager.setUserData(mAccount, "PERIODICSYNC", "true");
		ActivityController<AccountPreferenceEditor> controller = Robolectric.buildActivity(AccountPreferenceEditor.class,
			new Intent().putExtra("account", mAccount)).setup();
		// Screen keys and user data keys mostly match. "add_apple_default_alarms" is read back
		// below as "add_apple_default_alarm". "long_term_sync" is not read back as user data; its
		// effect is checked as the long-term periodic sync.
		for (String key : new String[] { "sync_on_display_on", "sync_attendees", "enforce_dtend", "add_apple_default_alarms", "report_broken_events",
			"use_compat_sync_method", "long_term_sync", "sync_everything_long_term" })
		{
			((CheckBoxPreference) controller.get().findPreference(key)).setChecked(true);
		}
		((CheckBoxPreference) controller.get().findPreference("sync_color_and_name")).setChecked(false);
		((ListPreference) controller.get().findPreference("long_term_sync_interval")).setValue("21600000");
		((ListPreference) controller.get().findPreference("long_term_sync_range_past")).setValue("30");
		((ListPreference) controller.get().findPreference("long_term_sync_range_future")).setValue("30");
		controller.pause().stop().destroy();

		for (String key : new String[] { "sync_on_display_on", "sync_attendees", "enforce_dtend", "add_apple_default_alarm", "report_broken_events",
			"use_compat_sync_method", "sync_everything_long_term" })
		{
			assertEquals(key, "true", accountManager.getUserData(mAccount, key));
		}
		assertEquals("false", accountManager.getUserData(mAccount, "sync_color_and_name"));
		assertEquals("30", accountManager.getUserData(mAccount, "long_term_sync_range_past"));
		assertEquals("30", accountManager.getUserData(mAccount, "long_term_sync_range_future"));
		Bundle longTerm = new Bundle();
		longTerm.putString("sync_window", "long_term");
		// PeriodicSync equality compares account, authority, extras and period. A match therefore
		// needs the exact "sync_window" = "long_term" extra and 21600 s.
		assertTrue(ContentResolver.getPeriodicSyncs(mAccount, "com.android.calendar").contains(
			new PeriodicSync(mAccount, "com.android.calendar", longTerm, 21600)));

		// the contact settings of an account as the setup leaves it (the group type is offered once one is stored)
		Account contacts = new Account("user@example.com", RuntimeEnvironment.getApplication().getString(org.dmfs.carddav.lib.R.string.account_type));
		shadowOf(accountManager).addAccount(contacts);
		accountManager.setUserData(contacts, "SYNCINTERVAL", "3600000");
		// Afterwards "categories" must have been replaced by the value picked in
		// new_group_group_type, so that list writes to group_type.
		accountManager.setUserData(contacts, "group_type", "categories");
		ActivityController<org.dmfs.carddav.lib.AccountPreferenceEditor> contactsController = Robolectric.buildActivity(
			org.dmfs.carddav.lib.AccountPreferenceEditor.class, new Intent().putExtra("account", contacts)).setup();
		for (String key : new String[] { "strict_read_only", "sync_im", "sync_phonetic_names", "sync_relations" })
		{
			((CheckBoxPreference) contactsController.get().findPreference(key)).setChecked(true);
		}
		((ListPreference) contactsController.get().findPreference("new_group_group_type")).setValue("apple");
		contactsController.pause().stop().destroy();

		// The screen key "strict_read_only" is stored under "SRO"; the other three keep their
		// names.
		for (String key : new String[] { "SRO", "sync_im", "sync_phonetic_names", "sync_relations" })
		{
			assertEquals(key, "true", accountManager.getUserData(contacts, key));
		}
		assertEquals("apple", accountManager.getUserData(contacts, "group_type"));
	}
}
