/*
 * Runs CopyWorkerService against a stub contacts provider holding three contacts without an
 * account, copying them from the local account into TARGET. Helpers build the start intent, send
 * the target's sync-complete broadcast, poll the service's record store and stop state, and render
 * the target's contacts as a sorted string. A receiver registered in setUp collects progress and
 * completion broadcasts. The first test copies at once and checks the merge and the broadcast
 * sequence; the second waits for a sync, then shows that a cancel before the sync leaves nothing
 * to copy.
 */
package org.dmfs.android.contactutils.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.dmfs.android.contactutils.data.ContactsManager;
import org.dmfs.android.contactutils.utils.AccountUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ContactsProvider;


/**
 * The copy worker copies the contacts of a local source account into a target account, right away or once the target has synced.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyWorkerServiceTest
{
	/**
	 * The destination of every copy; its name and type go into the start intent and also filter
	 * the contacts read back.
	 */
	private final static Account TARGET = new Account("me@example.com", "org.dmfs.carddav.account");

	private Context mContext;

	private ContentResolver mResolver;

	/**
	 * Every broadcast the receiver gets, in delivery order; the first test turns them into its
	 * progress list.
	 */
	private final List<Intent> mBroadcasts = new ArrayList<Intent>();


	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// the record store exists before the service's thread and awaitRecords open it at the same time
		ContactsManager store = new ContactsManager(mContext);
		store.open();
		store.close();
		contact("Ada Lovelace", "+44 1");
		contact("Alan Turing", "+44 2");
		contact("Grace Hopper", "+1 3");
		// One receiver instance is registered once per action, so each broadcast lands here
		// through the filter that matches it.
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				mBroadcasts.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter("contact_copy_progress_broadcast"));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter("contact_copy_complete"));
	}


	@Test
	public void testCopyWithProgress() throws Exception
	{
		// a contact of the same name in the target gets the data it lacks
		ContentValues target = new ContentValues();
		target.put(RawContacts.ACCOUNT_NAME, TARGET.name);
		target.put(RawContacts.ACCOUNT_TYPE, TARGET.type);
		// The name-only contact already in the target; after the copy it must also carry Alan
		// Turing's phone number.
		data(ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, target)), StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME,
			"Alan Turing");
		ServiceController<CopyWorkerService> service = start(false);
		awaitStop(service);

		// The rendered set keeps a name-only row and a completed row apart: had a second Alan
		// Turing been added beside the existing one, a plain "Alan Turing" entry would appear as
		// well.
		assertEquals("[Ada Lovelace|+44 1, Alan Turing|+44 2, Grace Hopper|+1 3]", targetContacts());
		// one progress broadcast before each copied contact, then completion
		List<String> progress = new ArrayList<String>();
		for (Intent intent : mBroadcasts)
		{
			progress.add(intent.getAction().equals("contact_copy_complete") ? "complete" : intent.getIntExtra("copied_contacts", -1) + "/"
				+ intent.getIntExtra("pending_contacts", -1));
		}
		// Three contacts give progress 0/3, 1/3 and 2/3 (copied so far over total pending), and
		// the run ends with two completion broadcasts.
		assertEquals("[0/3, 1/3, 2/3, complete, complete]", progress.toString());
	}


	@Test
	public void testWaitForSyncAndCancel() throws Exception
	{
		// the copy waits for the target's sync and resumes on the contact sync adapter's broadcast
		ServiceController<CopyWorkerService> service = start(true);
		// With initial_sync set, the three contacts are queued as records, but nothing reaches the
		// target before syncComplete.
		awaitRecords(3);
		assertEquals("[]", targetContacts());
		syncComplete();
		awaitStop(service);
		// Three comma-separated entries; none of the values contains a comma, so the split count
		// equals the contact count.
		assertEquals(3, targetContacts().split(",").length);

		// a cancel drops the records still waiting, the sync then copies nothing
		mResolver.delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
			RawContacts.ACCOUNT_TYPE + "=?", new String[] { TARGET.type });
		// The target was emptied through the sync adapter URI just above, so the empty result at
		// the end shows that the cancel, not leftovers of the first run, decides what this run
		// copies.
		service = start(true);
		awaitRecords(3);
		// The cancel goes through the local broadcast manager, and the main looper is idled so
		// that it is delivered.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("cancel_pending_records"));
		shadowOf(Looper.getMainLooper()).idle();
		// Zero pending records confirms the queue is cleared before the sync-complete broadcast
		// arrives.
		awaitRecords(0);
		syncComplete();
		awaitStop(service);
		assertEquals("[]", targetContacts());
	}


	/**
	 * Builds the insert_records intent with the local account as the only source and TARGET as
	 * destination, then creates the service and delivers the intent as start id 1 with no flags.
	 */
	private ServiceController<CopyWorkerService> start(boolean waitForSync)
	{
		Intent intent = new Intent(mContext, CopyWorkerService.class).setAction("insert_records");
		intent.putExtra("source_accounts", new Account[] { AccountUtils.localAccount });
		intent.putExtra("destination_account", TARGET);
		intent.putExtra("initial_sync", waitForSync);
		intent.putExtra("extra_show_notification", false);
		return Robolectric.buildService(CopyWorkerService.class, intent).create().startCommand(0, 1);
	}


	private void syncComplete()
	{
		// The package is set so the broadcast is matched within the app, and idling the main
		// looper then delivers it.
		Intent intent = new Intent("org.dmfs.android.contacts.SYNC_COMPLETE").putExtra("account", TARGET).setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Polls up to 500 times at 10 ms, about five seconds, for the service to stop itself, idles
	 * the main looper for anything it queued, then fails if it never stopped.
	 */
	private void awaitStop(ServiceController<CopyWorkerService> service) throws InterruptedException
	{
		for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); ++i)
		{
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
	}


	/**
	 * Polls the record store up to 500 times, 10 ms apart, until its count equals the expected
	 * one, opening and closing its own ContactsManager each round; after about five seconds it
	 * fails.
	 */
	private void awaitRecords(int count) throws InterruptedException
	{
		ContactsManager store = new ContactsManager(mContext);
		for (int i = 0; i < 500; ++i)
		{
			store.open();
			int pending = store.countRecords(false, false);
			store.close();
			if (pending == count)
			{
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("records not " + count);
	}


	/**
	 * Each contact is a raw contact with no account columns plus a name row followed by a phone
	 * row, matching the name|phone order the assertions expect.
	 */
	private void contact(String name, String phone)
	{
		long id = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		data(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
		data(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone);
	}


	private void data(long rawId, String mimeType, String column, String value)
	{
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, mimeType);
		values.put(column, value);
		mResolver.insert(Data.CONTENT_URI, values);
	}


	/**
	 * The raw contacts of the target account, each as the values of its data rows.
	 */
	private String targetContacts()
	{
		// The TreeSet sorts the contacts alphabetically, so the result does not depend on
		// insertion order, and identical contacts collapse into one entry.
		TreeSet<String> contacts = new TreeSet<String>();
		Uri rawContacts = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, TARGET.name).appendQueryParameter(
			RawContacts.ACCOUNT_TYPE, TARGET.type).build();
		// Rows flagged as deleted are skipped, and with no rows left the result is "[]".
		try (Cursor raw = mResolver.query(rawContacts, new String[] { RawContacts._ID }, RawContacts.DELETED + "=0", null, null))
		{
			while (raw.moveToNext())
			{
				StringBuilder values = new StringBuilder();
				try (Cursor data = mResolver.query(Data.CONTENT_URI, new String[] { Data.DATA1 }, Data.RAW_CONTACT_ID + "=?", new String[] { raw
					.getString(0) }, Data._ID))
				{
					while (data.moveToNext())
					{
						// Data rows come in _ID order and are joined with "|"; a name row then a
						// phone row gives, for example, "Grace Hopper|+1 3".
						values.append(values.length() == 0 ? "" : "|").append(data.getString(0));
					}
				}
				contacts.add(values.toString());
			}
		}
		return contacts.toString();
	}
}
