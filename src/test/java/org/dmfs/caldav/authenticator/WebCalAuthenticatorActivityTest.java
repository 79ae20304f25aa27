/*
 * Subscribes to a one-event iCalendar feed through a webcal link. The feed is served by an
 * in-process JDK HttpServer on a free port. The test opens the link in
 * WebCalAuthenticatorActivity, presses OK, and answers the calendar picker it starts with every
 * calendar it offered. It then checks the calendar provider for a calendar of the subscriptions
 * account and for a periodic sync. next() waits for the picker intent, and the server is stopped
 * in finally so a failed assertion still releases the port.
 */
package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.dmfs.carddav.lib.R;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;



/**
 * A webcal: link to an .ics feed served on 127.0.0.1 becomes a subscribed calendar of the shared subscriptions account.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCalAuthenticatorActivityTest
{
	@Test
	public void testSubscribeToFeed() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Registers a calendar provider for the application, which the Calendars query below
		// reads.
		AuthenticatorActivityTest.installCalendarProvider(context);

		// Lines end in CRLF as iCalendar requires. X-WR-CALNAME supplies the "Holidays" name that
		// both the picker and the stored calendar must show.
		final byte[] feed = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:Holidays\r\nBEGIN:VEVENT\r\nUID:e1\r\n"
			+ "DTSTAMP:20261116T100000Z\r\nDTSTART:20261201T100000Z\r\nSUMMARY:e1\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port; the link below is built from the port that
		// was actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feeds/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/calendar");
			// For HEAD, the length -1 means no body follows, and the write below is skipped to
			// match. For GET, the exact byte count is declared.
			exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : feed.length);
			if (!"HEAD".equals(exchange.getRequestMethod()))
			{
				OutputStream out = exchange.getResponseBody();
				out.write(feed);
				out.close();
			}
			exchange.close();
		});
		server.start();
		try
		{
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("webcal://127.0.0.1:" + server.getAddress().getPort() + "/feeds/holidays.ics"));
			// Checks that the manifest routes ACTION_VIEW of a webcal link to this activity.
			assertEquals(WebCalAuthenticatorActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
			WebCalAuthenticatorActivity activity = Robolectric.buildActivity(WebCalAuthenticatorActivity.class,
				link.setClass(context, WebCalAuthenticatorActivity.class)).setup().get();
			activity.onOkClick(null);

			Intent select = next(activity);
			assertEquals(MultiselectActivity.class.getName(), select.getComponent().getClassName());
			assertEquals("Holidays", select.getStringArrayListExtra("names").get(0));
			// Returning the picker's own names, keys and colours selects every offered calendar.
			shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", select.getStringArrayListExtra("names"))
				.putIntegerArrayListExtra("keys", select.getIntegerArrayListExtra("keys")).putIntegerArrayListExtra("colors",
					select.getIntegerArrayListExtra("colors")));

			Account account = new Account(context.getString(R.string.subscriptions), context.getString(R.string.account_type));
			Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, new String[] { Calendars._SYNC_ID, Calendars.CALENDAR_DISPLAY_NAME },
				Calendars.ACCOUNT_NAME + "=?", new String[] { account.name }, null);
			assertTrue(cursor.moveToFirst());
			// The calendar's _SYNC_ID keeps the webcal link exactly, port included.
			assertEquals("webcal://127.0.0.1:" + server.getAddress().getPort() + "/feeds/holidays.ics", cursor.getString(0));
			assertEquals("Holidays", cursor.getString(1));
			cursor.close();
			// A non-empty list shows the subscription was registered for periodic sync on the
			// calendar authority.
			assertFalse(ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY).isEmpty());
			assertTrue(activity.isFinishing());
		}
		finally
		{
			server.stop(0);
		}
	}


	/**
	 * Returns null if nothing was started, in which case the caller's getComponent() throws.
	 */
	private Intent next(Activity activity) throws InterruptedException
	{
		Intent next = null;
		// Each round runs the main looper and sleeps 10 ms, for up to 3000 rounds, about 30 s,
		// until the activity has started another activity.
		for (int i = 0; i < 3000 && (next = shadowOf(activity).getNextStartedActivity()) == null; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return next;
	}
}
