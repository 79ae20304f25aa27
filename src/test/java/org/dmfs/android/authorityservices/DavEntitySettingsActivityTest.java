/*
 * Tests calendar editing end to end. A calendar is created on a CalDAV server at BASE, and an
 * account and a matching provider row are set up. DavEntitySettingsActivity is then started
 * through its start helper, with CalendarAuthorityService bound as the service for that calendar.
 * The test changes title and colour, stops the activity, checks the pending changes stored in
 * CAL_SYNC10, and runs CalendarSyncAdapter directly with the account's "password:" settings. A
 * PROPFIND finally checks that the server holds the new name and colour and that the provider row
 * kept them.
 */
package org.dmfs.android.authorityservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.widget.EditText;

import com.taltevel.android.core.services.LegacyAccountService;

import java.net.URI;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.caldav.lib.CalendarAuthorityService;
import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.carddav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.CalendarProvider;


/**
 * The collection editor renames and recolours a calendar of the provider; the next calendar sync takes both to the calendar on the Radicale
 * of stubs/radicale (system property radicale.url).
 */
@RunWith(RobolectricTestRunner.class)
public class DavEntitySettingsActivityTest
{
	/**
	 * Server base URL, overridable by the radicale.url system property; it must end with a slash,
	 * since user paths are appended directly.
	 */
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");


	@Test
	public void testRenameAndRecolourCalendar() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		// a calendar on the server of a CalDAV account of user "test"
		String url = BASE + "test/cal-" + UUID.randomUUID() + "/";
		// MKCALENDAR must answer 201; the random UUID gives each run its own collection, so
		// earlier runs cannot interfere.
		assertTrue(http("MKCALENDAR", url, null).startsWith("201"));
		Account account = new Account("test", context.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("HOST", BASE + "test/");
		userData.putString("USER", "test");
		userData.putString("last_calendar_collection_sync", Long.toString(System.currentTimeMillis()));
		AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, "test", "test", null).toString(), userData);
		ContentValues values = new ContentValues();
		values.put(Calendars._SYNC_ID, "caldav" + url.substring(4));
		values.put(Calendars.ACCOUNT_NAME, account.name);
		values.put(Calendars.ACCOUNT_TYPE, account.type);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
		values.put(Calendars.CALENDAR_COLOR, 0xff0000ff);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		// Inserted as sync adapter with the account parameters; the returned id is reattached to
		// the bare calendars URI, the form used to look up the settings service.
		Uri calendar = ContentUris.withAppendedId(Calendars.CONTENT_URI, ContentUris.parseId(context.getContentResolver().insert(
			Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name).appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build(), values)));

		// the manifest names the one service that edits calendars; bind it as Android would
		Intent serviceIntent = AuthorityService.findServiceIntent(context, "org.dmfs.action.SETTINGS_MANAGER", calendar);
		assertEquals(CalendarAuthorityService.class.getName(), serviceIntent.getComponent().getClassName());
		CalendarAuthorityService service = Robolectric.buildService(CalendarAuthorityService.class, serviceIntent).create().get();
		// Registers the service's binder, so a later bind for this component receives it directly.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(serviceIntent.getComponent(), service.onBind(serviceIntent));

		// start only posts an intent; the activity is built from that intent after checking that
		// the package manager resolves it to the editor.
		DavEntitySettingsActivity.start(context, account, calendar, "Work", 0xff0000ff);
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DavEntitySettingsActivity.class.getName(), context.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
		ActivityController<DavEntitySettingsActivity> controller = Robolectric.buildActivity(DavEntitySettingsActivity.class, edit).setup();
		EditText title = (EditText) controller.get().findViewById(R.id.title);
		// Waits up to 3000 rounds of 10 ms for the title field to become enabled, after which it
		// must show the current name.
		for (int i = 0; i < 3000 && !title.isEnabled(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("Work", title.getText().toString());

		// The surrounding spaces must be dropped, since both the pending data and the server are
		// expected to show "Office".
		title.setText(" Office ");
		DavEntityFragment fragment = (DavEntityFragment) controller.get().getSupportFragmentManager().findFragmentByTag(
			DavEntityFragment.class.getSimpleName());
		// Hands the fragment a colour result as a picker would return it; 0xff00ff00 in ARGB then
		// appears as #00FF00FF, with alpha moved to the end.
		fragment.onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra("org.openintents.extra.COLOR", 0xff00ff00));
		// The activity is stopped before the row is read, so the edits are in the provider by
		// then.
		controller.pause().stop();

		Cursor cursor = context.getContentResolver().query(calendar, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		// the changes wait in the pending operations for the server
		String pending = new String(cursor.getBlob(cursor.getColumnIndex(Calendars.CAL_SYNC10)), "UTF-8");
		assertTrue(pending, pending.contains(">Office<") && pending.contains(">#00FF00FF<"));
		cursor.close();
		// The settings service is destroyed before the sync runs.
		service.onDestroy();

		// the sync the editor requested takes them to the server, and the phone keeps them
		Intent accountService = new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(context.getPackageName());
		// The sync adapter reaches LegacyAccountService by binding, so its binder is registered
		// for that intent; connections are delivered at once, with no looper round.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(accountService,
			new ComponentName(context, LegacyAccountService.class), Robolectric.setupService(LegacyAccountService.class).onBind(accountService));
		shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
		// The extras come from the sync status recorded for the account and calendar authority,
		// which holds the sync the editor requested; the server settings come from the "password:"
		// loader.
		assertTrue(new CalendarSyncAdapter(context, false).doSync(account, ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncExtras,
			CalendarContract.AUTHORITY, null, new SyncResult(), SecretStore.forType(context, "password:").getLoader(context, account).getServerSettings(
				context)));
		// Asks for the display name and for the colour property in the namespace declared inline.
		String props = http("PROPFIND", url, "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><I:calendar-color "
			+ "xmlns:I=\"http://apple.com/ns/ical/\"/></D:prop></D:propfind>");
		assertTrue(props, props.contains(">Office<") && props.contains(">#00FF00FF<"));
		cursor = context.getContentResolver().query(calendar, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		// After the sync the provider row still holds the new name and the colour as the int
		// 0xff00ff00.
		assertEquals("Office", cursor.getString(cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME)));
		assertEquals(0xff00ff00, cursor.getInt(cursor.getColumnIndex(Calendars.CALENDAR_COLOR)));
		cursor.close();
	}


	/**
	 * Sends a request as user "test" to the server and returns the status code and body.
	 */
	private static String http(final String method, String url, String body) throws Exception
	{
		// An anonymous subclass lets any method name, such as MKCALENDAR or PROPFIND, carry an
		// optional body.
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return method;
			}
		};
		request.setURI(URI.create(url));
		// Fixed Basic credentials, independent of the account stored in the test.
		request.setHeader("Authorization", "Basic dGVzdDp0ZXN0");
		if (body != null)
		{
			request.setEntity(new StringEntity(body, "UTF-8"));
			request.setHeader("Content-Type", "application/xml; charset=utf-8");
		}
		HttpResponse response = new DefaultHttpClient().execute(request);
		// The result starts with the numeric status, such as "201" and a newline, which callers
		// test with startsWith; a response with no entity gives an empty tail.
		return response.getStatusLine().getStatusCode() + "\n" + (response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
	}
}
