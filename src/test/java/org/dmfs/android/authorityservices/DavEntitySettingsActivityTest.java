package org.dmfs.android.authorityservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.widget.EditText;

import org.dmfs.caldav.lib.CalendarAuthorityService;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.CalendarProvider;


/**
 * The collection editor renames and recolours a calendar of the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DavEntitySettingsActivityTest
{
	@Test
	public void testRenameAndRecolourCalendar() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		Account account = new Account("user@example.com", context.getString(R.string.account_type));
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, account.name);
		values.put(Calendars.ACCOUNT_TYPE, account.type);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
		values.put(Calendars.CALENDAR_COLOR, 0xff0000ff);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		Uri calendar = ContentUris.withAppendedId(Calendars.CONTENT_URI, ContentUris.parseId(context.getContentResolver().insert(
			Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name).appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build(), values)));

		// the manifest names the one service that edits calendars; bind it as Android would
		Intent serviceIntent = AuthorityService.findServiceIntent(context, "org.dmfs.action.SETTINGS_MANAGER", calendar);
		assertEquals(CalendarAuthorityService.class.getName(), serviceIntent.getComponent().getClassName());
		CalendarAuthorityService service = Robolectric.buildService(CalendarAuthorityService.class, serviceIntent).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(serviceIntent.getComponent(), service.onBind(serviceIntent));

		DavEntitySettingsActivity.start(context, account, calendar, "Work", 0xff0000ff);
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DavEntitySettingsActivity.class.getName(), context.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
		ActivityController<DavEntitySettingsActivity> controller = Robolectric.buildActivity(DavEntitySettingsActivity.class, edit).setup();
		EditText title = (EditText) controller.get().findViewById(R.id.title);
		for (int i = 0; i < 3000 && !title.isEnabled(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("Work", title.getText().toString());

		title.setText(" Office ");
		DavEntityFragment fragment = (DavEntityFragment) controller.get().getSupportFragmentManager().findFragmentByTag(
			DavEntityFragment.class.getSimpleName());
		fragment.onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra("org.openintents.extra.COLOR", 0xff00ff00));
		controller.pause().stop();

		Cursor cursor = context.getContentResolver().query(calendar, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Office", cursor.getString(cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME)));
		assertEquals(0xff00ff00, cursor.getInt(cursor.getColumnIndex(Calendars.CALENDAR_COLOR)));
		// the changes wait in the pending operations for the server
		String pending = new String(cursor.getBlob(cursor.getColumnIndex(Calendars.CAL_SYNC10)), "UTF-8");
		assertTrue(pending, pending.contains(">Office<") && pending.contains(">#00FF00FF<"));
		cursor.close();
		service.onDestroy();
	}
}
