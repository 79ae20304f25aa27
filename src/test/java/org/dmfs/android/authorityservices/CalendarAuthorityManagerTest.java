/*
 * Loads the calendar section of the collections list for one account and checks the adapter it
 * delivers. Two calendars are inserted into the registered CalendarProvider as the sync adapter:
 * one for the test account and one for another account of the same type. Only the first may be
 * listed, checked and titled "Work". Loading ends through the listener, so the test idles the main
 * looper until mAdapter is set. A click on the row's settings button must then start an edit
 * intent for that calendar's URI, with the account-type category.
 */
package org.dmfs.android.authorityservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CalendarProvider;


/**
 * The calendar section of the collections list shows the account's calendars from the provider, and each row's settings button opens the collection
 * editor for its calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAuthorityManagerTest
{
	/**
	 * Set by the listener when loading completes; it stays null until then, which the wait loop
	 * polls.
	 */
	private SelectableListAdapter mAdapter;


	@Test
	public void testListsTheCalendarsOfTheAccount() throws Exception
	{
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		Account account = new Account("user@example.com", "org.dmfs.caldav.account");
		Uri calendar = insert(activity, account, "Work", 1);
		insert(activity, new Account("other@example.com", account.type), "Other", 1);

		new CalendarAuthorityManager(activity).loadAuthorities(activity, account, new AuthorityManager.AuthoritiesListener()
		{
			@Override
			public void onAuthorityLoaded(String authority, SelectableListAdapter adapter)
			{
				mAdapter = adapter;
			}
		});
		// Up to 3000 rounds of 10 ms, about 30 seconds, for the background load; if it times out,
		// mAdapter stays null and the count assertion throws.
		for (int i = 0; i < 3000 && mAdapter == null; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertEquals(1, mAdapter.getCount());
		View row = mAdapter.getView(0, null, new FrameLayout(activity));
		assertEquals("Work", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// The checkbox shows the calendar as selected; both calendars were inserted with VISIBLE
		// 1.
		assertTrue(((Checkable) row.findViewById(android.R.id.checkbox)).isChecked());

		row.findViewById(R.id.btn_settings).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(calendar, edit.getData());
		assertTrue(edit.hasCategory("org.dmfs.intent.category." + account.type));
	}


	/**
	 * Inserts as sync adapter: the URI carries caller_is_syncadapter plus the account name and
	 * type. It returns the plain calendars URI with the new id and without those parameters, so it
	 * compares equal to the edit intent's data.
	 */
	private Uri insert(FragmentActivity activity, Account account, String name, int visible)
	{
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, account.name);
		values.put(Calendars.ACCOUNT_TYPE, account.type);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(Calendars.VISIBLE, visible);
		values.put(Calendars.SYNC_EVENTS, 1);
		values.put(Calendars.CALENDAR_COLOR, 0xff0000ff);
		Uri uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name).appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build();
		return ContentUris.withAppendedId(Calendars.CONTENT_URI, ContentUris.parseId(activity.getContentResolver().insert(uri, values)));
	}
}
