/*
 * Two-way sync tests. Each test gets a fresh server calendar under a random UUID and a matching
 * local calendar made with CalendarStore, so tests do not see each other's data. A test changes
 * one side, either with Apache HttpClient requests (send, get, put) or with ContentResolver writes
 * (rename, insert, delete). It then calls sync(), which runs doSync with the account's stored
 * server settings. Finally it checks the other side through longOf, count, eventId and href. The
 * account's HOST user data and the test/test credentials tie the adapter and the test's HTTP
 * client to the same server account.
 */
package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Base64;

import com.taltevel.android.core.services.LegacyAccountService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.caldav.lib.ExtendedEventDetailsActivity;
import org.dmfs.calendarsync.CalendarStore;
import org.dmfs.carddav.lib.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.CalendarProvider;


/**
 * Two-way calendar sync through {@link CalendarSyncAdapter#doSync} (what onPerformSync hands it after the trial check) between a calendar on the
 * Radicale of stubs/radicale (system property radicale.url) and the calendar provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncAdapterTest
{
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");
	/**
	 * One hour in ms; start times are rounded to whole hours with it.
	 */
	private final static long HOUR = 60L * 60 * 1000;

	private Context mContext;
	private ContentResolver mResolver;
	private Account mAccount;
	private String mCalendarUrl;
	/**
	 * Id of the only local calendar, created in setUp and used as CALENDAR_ID for events made on
	 * the phone.
	 */
	private long mCalendarId;


	@Before
	public void setUp() throws Exception
	{
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		// Registers stubs.CalendarProvider under the CalendarContract authority, so every
		// mResolver call in these tests goes to it.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		// the account service the adapter binds to learn the account's CalDAV endpoint
		Intent accountService = new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(mContext.getPackageName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(accountService,
			new ComponentName(mContext, LegacyAccountService.class), Robolectric.setupService(LegacyAccountService.class).onBind(accountService));
		// bindService then calls onServiceConnected immediately, so the adapter's connection is
		// ready without running the looper.
		shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);

		mAccount = new Account("test", mContext.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("HOST", BASE + "test/");
		userData.putString("USER", "test");
		// Stamped with the current time in ms. testNewServerCalendarAdded asks for a collection
		// sync explicitly through the org.dmfs.SYNC_COLLECTIONS extra.
		userData.putString("last_calendar_collection_sync", Long.toString(System.currentTimeMillis()));
		// Password "test" matches the credentials client() sends, so the adapter and the test act
		// as the same server user.
		AccountManager.get(mContext).addAccountExplicitly(mAccount, new UserCredentialsSecret(mContext, "test", "test", null).toString(), userData);

		// a calendar on the server, synced by the account
		mCalendarUrl = BASE + "test/cal-" + UUID.randomUUID() + "/";
		// 201 means MKCALENDAR created a new collection; with a null body it gets no display name.
		assertEquals(201, send(mkcalendar(), mCalendarUrl, null));
		CalendarStore store = new CalendarStore(mContext, mAccount.name, mAccount.type);
		store.insertCalendar("Work", "caldav" + mCalendarUrl.substring(4), 0xff00ff00, true);
		// Writes the batched insert so that loadCalendars below can see it.
		store.flushPendingBatches();
		// Index 0 is the calendar just inserted, the only one for this account in a fresh
		// provider.
		mCalendarId = store.loadCalendars()[0].id;
	}


	@Test
	public void testEventsFollowBothWays() throws Exception
	{
		// Rounds the current time down to a whole hour and adds 24 hours, for example 10:37 today
		// becomes 10:00 tomorrow. The value has no seconds, so it survives the round trip through
		// utc() and the DTSTART comparison is exact.
		long start = (System.currentTimeMillis() / HOUR + 24) * HOUR;
		assertEquals(201, send(new HttpPut(), mCalendarUrl + "server-1.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\n"
			+ "UID:server-1\r\nDTSTAMP:20261216T120000Z\r\nDTSTART:" + utc(start) + "\r\nDTEND:" + utc(start + HOUR) + "\r\nSUMMARY:Server meeting\r\n"
			+ "ORGANIZER:mailto:test@example.com\r\nATTENDEE;CN=Anna Berg;PARTSTAT=ACCEPTED:mailto:anna@example.com\r\n"
			+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:Meeting\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));

		// the server's event with its alarm and attendee appears on the phone
		sync();
		long serverEvent = eventId("Server meeting");
		assertEquals(start, longOf(Events.CONTENT_URI, Events.DTSTART, Events._ID + "=" + serverEvent));
		// TRIGGER -PT15M, an alarm 15 minutes before the start, becomes a reminder of 15 minutes.
		assertEquals(15, longOf(Reminders.CONTENT_URI, Reminders.MINUTES, Reminders.EVENT_ID + "=" + serverEvent));
		assertEquals(1, count(Attendees.CONTENT_URI, Attendees.EVENT_ID + "=" + serverEvent + " and " + Attendees.ATTENDEE_EMAIL
			+ "='anna@example.com'"));

		// an event made and one edited on the phone reach the server
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, mCalendarId);
		values.put(Events.TITLE, "Phone meeting");
		values.put(Events.DTSTART, start + 2 * HOUR);
		values.put(Events.DTEND, start + 3 * HOUR);
		values.put(Events.EVENT_TIMEZONE, "UTC");
		long phoneEvent = ContentUris.parseId(mResolver.insert(Events.CONTENT_URI, values));
		values.clear();
		values.put(Events.TITLE, "Server meeting, moved");
		mResolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, serverEvent), values, null, null);
		sync();
		// iCalendar escapes a comma in TEXT values as backslash-comma, so the uploaded title is
		// searched in that form.
		assertTrue(get(mCalendarUrl + "server-1.ics").contains("SUMMARY:Server meeting\\, moved"));
		// The adapter chooses the server name of an event made on the phone, so its resource is
		// found through the sync id.
		String phoneHref = href(phoneEvent);
		assertTrue(get(phoneHref).contains("SUMMARY:Phone meeting"));
		// DIRTY must be 0 after the upload, so the next sync will not send it again.
		assertEquals(0, longOf(Events.CONTENT_URI, Events.DIRTY, Events._ID + "=" + phoneEvent));

		// a deletion on the phone goes from the server, one on the server from the phone
		mResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, phoneEvent), null, null);
		assertEquals(200, send(new HttpDelete(), mCalendarUrl + "server-1.ics", null));
		sync();
		assertEquals(404, send(new HttpGet(), phoneHref, null));
		// No selection: the whole provider must be empty, so both deletions arrived.
		assertEquals(0, count(Events.CONTENT_URI, null));
	}


	@Test
	public void testAllDayEventsEditedAndDeletedOnPhone() throws Exception
	{
		// The first eight characters of utc() are tomorrow's UTC date as yyyyMMdd, used as an
		// all-day DATE value.
		String day = utc(System.currentTimeMillis() + 24 * HOUR).substring(0, 8);
		for (String uid : new String[] { "holiday", "trip" })
		{
			assertEquals(201, send(new HttpPut(), mCalendarUrl + uid + ".ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\n"
				+ "UID:" + uid + "\r\nDTSTAMP:20261216T120000Z\r\nDTSTART;VALUE=DATE:" + day + "\r\nSUMMARY:" + uid + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
		}
		sync();

		// an all-day event edited and one deleted on the phone reach the server, which gets no empty EXDATE or RDATE
		rename(eventId("holiday"), "Holiday");
		mResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId("trip")), null, null);
		sync();
		String holiday = get(mCalendarUrl + "holiday.ics");
		// The whole resource is the assertion message, so a failure shows what the server holds.
		assertTrue(holiday, holiday.contains("SUMMARY:Holiday") && !holiday.contains("DATE:\r\n"));
		assertEquals(404, send(new HttpGet(), mCalendarUrl + "trip.ics", null));
	}


	@Test
	public void testConflictSettledByPolicy() throws Exception
	{
		long start = (System.currentTimeMillis() / HOUR + 24) * HOUR;
		put("Planning", start);
		sync();
		long event = eventId("Planning");

		// changed on both sides: the phone wins by default ...
		put("Planning (server)", start);
		rename(event, "Planning (phone)");
		sync();
		// With no CONFLICTPOLICY set, the phone's title overwrites the server's change.
		assertTrue(get(mCalendarUrl + "plan.ics").contains("SUMMARY:Planning (phone)"));

		// ... the server where the account says so
		AccountManager.get(mContext).setUserData(mAccount, "CONFLICTPOLICY", "server");
		put("Planning (server)", start);
		rename(event, "Planning (phone again)");
		sync();
		// The same local id now carries the server title, so the event was updated in place rather
		// than deleted and recreated.
		assertEquals(event, eventId("Planning (server)"));
	}


	@Test
	public void testNewServerCalendarAdded() throws Exception
	{
		String team = BASE + "test/cal-" + UUID.randomUUID() + "/";
		// The colour is given as #RRGGBBAA: 00 00 FF FF. It is checked below as the ARGB value
		// 0xff0000ff, with alpha moved to the top byte.
		assertEquals(201, send(mkcalendar(), team, "<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:set><D:prop>"
			+ "<D:displayname>Team</D:displayname><I:calendar-color xmlns:I=\"http://apple.com/ns/ical/\">#0000FFFF</I:calendar-color>"
			+ "</D:prop></D:set></C:mkcalendar>"));
		Bundle extras = new Bundle();
		extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
		// This run carries the org.dmfs.SYNC_COLLECTIONS extra and must return true; the plain
		// sync() that follows syncs the calendar.
		assertTrue(new CalendarSyncAdapter(mContext, false).doSync(mAccount, extras, CalendarContract.AUTHORITY, null, new SyncResult(),
			SecretStore.forType(mContext, "password:").getLoader(mContext, mAccount).getServerSettings(mContext)));
		// the calendar keeps the server's name and colour when it's synced
		sync();
		// The int literal 0xff0000ff is negative. It widens to the same negative long that getLong
		// reads back from a stored ARGB int.
		assertEquals(0xff0000ff, longOf(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.CALENDAR_COLOR, "_sync_id='caldav"
			+ team.substring(4) + "' and " + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "='Team'"));
	}


	/**
	 * The calendar opens the attachments of a synced event in {@link ExtendedEventDetailsActivity} (HANDLE_CUSTOM_EVENT).
	 */
	@Test
	public void testAttachmentsOfSyncedEventShown() throws Exception
	{
		long start = (System.currentTimeMillis() / HOUR + 24) * HOUR;
		// SIZE 2097152 is 2 × 1048576 bytes and must show as "2.0 MB". The second ATTACH has no
		// FILENAME, so its row shows the URL and an empty second text.
		assertEquals(201, send(new HttpPut(), mCalendarUrl + "review.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\n"
			+ "UID:review\r\nDTSTAMP:20261216T120000Z\r\nDTSTART:" + utc(start) + "\r\nDTEND:" + utc(start + HOUR) + "\r\nSUMMARY:Review\r\n"
			+ "ATTACH;MANAGED-ID=m1;SIZE=2097152;FILENAME=plan.pdf;FMTTYPE=application/pdf:http://127.0.0.1/files/plan.pdf\r\n"
			+ "ATTACH:http://127.0.0.1/agenda.html\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
		sync();

		Intent intent = new Intent(CalendarContract.ACTION_HANDLE_CUSTOM_EVENT).setDataAndType(
			ContentUris.withAppendedId(Events.CONTENT_URI, eventId("Review")), "vnd.android.cursor.item/event");
		assertEquals(ExtendedEventDetailsActivity.class.getName(), mContext.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ExtendedEventDetailsActivity activity = Robolectric.buildActivity(ExtendedEventDetailsActivity.class, intent).setup().get();
		// Runs the tasks posted during setup before the list is read.
		ShadowLooper.idleMainLooper();
		ListView list = activity.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
		{
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(android.R.id.title)).getText() + " " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		// Sorted, so the assertion does not depend on row order.
		Collections.sort(rows);
		assertEquals(Arrays.asList("http://127.0.0.1/agenda.html ", "plan.pdf 2.0 MB"), rows);
	}


	private void put(String title, long start) throws IOException
	{
		// Dividing the status by 100 accepts any 2xx, covering both 201 for a new resource and 204
		// for an overwritten plan.ics.
		assertEquals(2, send(new HttpPut(), mCalendarUrl + "plan.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\n"
			+ "UID:plan\r\nDTSTAMP:20261216T120000Z\r\nDTSTART:" + utc(start) + "\r\nDTEND:" + utc(start + HOUR) + "\r\nSUMMARY:" + title
			+ "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n") / 100);
	}


	private void rename(long event, String title)
	{
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, title);
		// Only the title changes; every other column of the event is left as it was.
		mResolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, event), values, null, null);
	}


	private void sync() throws Exception
	{
		// A new adapter is made for each run, and server settings are reloaded each time, so user
		// data changes such as CONFLICTPOLICY take effect.
		CalendarSyncAdapter adapter = new CalendarSyncAdapter(mContext, false);
		assertTrue(adapter.doSync(mAccount, new Bundle(), CalendarContract.AUTHORITY, null, new SyncResult(),
			SecretStore.forType(mContext, "password:").getLoader(mContext, mAccount).getServerSettings(mContext)));
	}


	private long eventId(String title)
	{
		// longOf asserts a row exists, so an unknown title fails with the selection as the
		// message. If several events share the title, the first row is used.
		return longOf(Events.CONTENT_URI, Events._ID, Events.TITLE + "='" + title + "'");
	}


	/**
	 * The server URL of the resource a local event was stored under.
	 */
	private String href(long eventId)
	{
		Cursor c = mResolver.query(Events.CONTENT_URI, new String[] { Events._SYNC_ID }, Events._ID + "=" + eventId, null, null);
		try
		{
			assertTrue(c.moveToFirst());
			// _SYNC_ID holds the resource href as URL-safe Base64. It is decoded and resolved
			// against the calendar URL, so a relative or an absolute href both give a full URL.
			return java.net.URI.create(mCalendarUrl).resolve(new String(Base64.decode(c.getString(0), Base64.URL_SAFE | Base64.NO_WRAP))).toString();
		}
		finally
		{
			c.close();
		}
	}


	private long longOf(Uri uri, String column, String selection)
	{
		Cursor c = mResolver.query(uri, new String[] { column }, selection, null, null);
		try
		{
			// The selection is the failure message, which names the row that was expected.
			assertTrue(selection, c.moveToFirst());
			return c.getLong(0);
		}
		finally
		{
			c.close();
		}
	}


	private int count(Uri uri, String selection)
	{
		// A null projection is enough because only the row count is used.
		Cursor c = mResolver.query(uri, null, selection, null, null);
		try
		{
			return c.getCount();
		}
		finally
		{
			c.close();
		}
	}


	private static String utc(long time)
	{
		// A new formatter is made for each call; it prints UTC time with a literal T and Z, in the
		// form iCalendar uses.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}


	private static String get(String url) throws IOException
	{
		DefaultHttpClient client = client();
		HttpResponse response = client.execute(new HttpGet(url));
		// Any status other than 200 fails, with the URL as the message.
		assertEquals(url, 200, response.getStatusLine().getStatusCode());
		return EntityUtils.toString(response.getEntity());
	}


	private static int send(HttpUriRequest request, String url, String body) throws IOException
	{
		((org.apache.http.client.methods.HttpRequestBase) request).setURI(java.net.URI.create(url));
		if (body != null)
		{
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("text/calendar; charset=utf-8");
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
		}
		HttpResponse response = client().execute(request);
		// The body is read to the end so the connection is released before only the status is
		// returned.
		EntityUtils.consume(response.getEntity());
		return response.getStatusLine().getStatusCode();
	}


	private static HttpEntityEnclosingRequestBase mkcalendar()
	{
		// HttpClient has no MKCALENDAR class, so an anonymous entity-enclosing request supplies
		// the method name and can carry an optional body.
		return new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return "MKCALENDAR";
			}
		};
	}


	private static DefaultHttpClient client()
	{
		DefaultHttpClient client = new DefaultHttpClient();
		// AuthScope.ANY offers the test/test credentials to any host and realm that asks.
		client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("test", "test"));
		return client;
	}
}
