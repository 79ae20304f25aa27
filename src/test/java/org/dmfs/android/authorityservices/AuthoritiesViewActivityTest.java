/*
 * Checks the path from the global settings screen to the collections screen of an account. An
 * account of the app's type is added and a calendar sync adapter is registered for that type; the
 * account is also made syncable for that authority. The preference named after the account must
 * then open AuthoritiesViewActivity, which shows the account name as its title and has a list
 * view. SyncStatusShadowContentResolver replaces the resolver shadow for the whole class.
 */
package org.dmfs.android.authorityservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.widget.ListView;

import org.dmfs.carddav.GlobalSettingsEditor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;


/**
 * The account list and the collections screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadowContentResolver.class)
public class AuthoritiesViewActivityTest
{
	@SuppressWarnings("deprecation")
	@Test
	public void testGlobalSettingsListAccountsAndOpenTheirCollections()
	{
		Account account = new Account("user@example.com", RuntimeEnvironment.getApplication().getString(org.dmfs.carddav.lib.R.string.account_type));
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		// The sync adapter type carries the account's own type, and the account is marked syncable
		// (1) for the calendar authority.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", account.type, true, true) });
		ContentResolver.setIsSyncable(account, "com.android.calendar", 1);

		GlobalSettingsEditor global = Robolectric.buildActivity(GlobalSettingsEditor.class).setup().get();
		// The preference key is the account name; its click listener must return true, meaning it
		// handled the click.
		assertTrue(global.findPreference(account.name).getOnPreferenceClickListener().onPreferenceClick(global.findPreference(account.name)));
		Intent started = shadowOf(global).getNextStartedActivity();
		assertEquals(AuthoritiesViewActivity.class.getName(), started.getComponent().getClassName());

		// The started intent is passed on unchanged, so whatever it carries reaches the
		// collections screen as Android would deliver it.
		AuthoritiesViewActivity activity = Robolectric.buildActivity(AuthoritiesViewActivity.class, started).setup().get();
		assertEquals(account.name, activity.getSupportActionBar().getTitle());
		assertNotNull((ListView) activity.findViewById(android.R.id.list));
	}
}
