/*
 * Drives the contact copy screen against a stub contacts provider and shadow account data. The
 * first test passes a destination account in, picks both listed sources, and follows the start
 * intents from the copy screen through the progress screen to the copy service. The second test
 * starts without a destination, picks one from the list, and checks that the following source list
 * holds only entries that have contacts.
 */
package org.dmfs.android.contactutils.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.android.contactutils.utils.AccountUtils;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.ContactsProvider;


/**
 * The copy screen lists the writable accounts with their contacts and hands the chosen ones to the copy worker.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyAllContactsActivityTest
{
	@Test
	public void testPickSourcesAndStartCopy()
	{
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Two raw contacts without account columns; they are what the local entry later counts as
		// "2 contacts".
		context.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues());
		context.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues());
		Account destination = new Account("me@example.com", "org.dmfs.carddav.account");
		Account other = new Account("other@example.com", "com.example");
		Account readOnly = new Account("ro@example.com", "com.example.readonly");
		shadowOf(AccountManager.get(context)).addAccount(other);
		shadowOf(AccountManager.get(context)).addAccount(readOnly);
		// The fourth argument says whether the adapter supports uploading: true for the other
		// account's type, false for readOnly's.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(ContactsContract.AUTHORITY, other.type, true, true),
			new SyncAdapterType(ContactsContract.AUTHORITY, readOnly.type, true, false) });

		// The destination comes in through the "account" extra, so the screen opens directly on
		// the source list.
		CopyAllContactsActivity activity = Robolectric.buildActivity(CopyAllContactsActivity.class,
			new Intent(context, CopyAllContactsActivity.class).putExtra("account", destination)).setup().get();

		// the writable accounts and the local contacts, with their contact count
		ListView list = activity.findViewById(R.id.account_selection_list);
		// Two rows, for the other account and the local contacts; readOnly, whose adapter does not
		// upload, is not listed.
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the local entry, so the account row comes first at position 0.
		View local = list.getAdapter().getView(1, null, list);
		assertEquals(context.getString(R.string.account_name_local), ((TextView) local.findViewById(R.id.text1)).getText().toString());
		assertEquals("2 contacts", ((TextView) local.findViewById(R.id.text3)).getText().toString());

		View ok = activity.findViewById(R.id.button_ok);
		assertFalse(ok.isEnabled());
		// Selects rows 0 and 1; before any selection the OK button is disabled.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertTrue(ok.isEnabled());
		ok.performClick();

		Intent progress = shadowOf(activity).getNextStartedActivity();
		assertEquals(DisplayProgressActivity.class.getName(), progress.getComponent().getClassName());
		// The copy service intent travels inside the progress activity's intent instead of being
		// started directly by the copy screen.
		Intent copy = progress.getParcelableExtra("extra_service_start_intent");
		assertEquals(CopyWorkerService.class.getName(), copy.getComponent().getClassName());
		assertEquals("insert_records", copy.getAction());
		assertEquals(destination, copy.getParcelableExtra("destination_account"));
		// Sources are expected in list order: the account from row 0, then the local account.
		assertArrayEquals(new Account[] { other, AccountUtils.localAccount }, copy.getParcelableArrayExtra("source_accounts"));
		assertTrue(activity.isFinishing());

		// the progress screen binds the worker with that intent
		Robolectric.buildActivity(DisplayProgressActivity.class, progress).setup();
		// Setting up the progress activity starts the service with an intent equal to the one it
		// was handed.
		assertEquals(copy, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void testSourcesWithoutContactsAreLeftOut()
	{
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		context.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues());
		Account destination = new Account("me@example.com", "com.example");
		Account empty = new Account("empty@example.com", "com.example");
		shadowOf(AccountManager.get(context)).addAccount(destination);
		shadowOf(AccountManager.get(context)).addAccount(empty);
		// Both accounts share one writable type, so both are destination candidates; the single
		// raw contact has no account and so belongs to the local contacts.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(ContactsContract.AUTHORITY, destination.type, true, true) });

		// the destination is picked first, then the sources are the accounts with contacts: only the local ones
		CopyAllContactsActivity activity = Robolectric.buildActivity(CopyAllContactsActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.account_selection_list);
		list.performItemClick(null, 0, 0);
		// Idling the main looper lets any work queued by the click run, and the list view is then
		// looked up again in case it was replaced.
		shadowOf(Looper.getMainLooper()).idle();
		list = activity.findViewById(R.id.account_selection_list);
		// Only the local entry remains, since neither account has any raw contacts.
		assertEquals(1, list.getAdapter().getCount());
		View local = list.getAdapter().getView(0, null, list);
		assertEquals(context.getString(R.string.account_name_local), ((TextView) local.findViewById(R.id.text1)).getText().toString());
	}
}
