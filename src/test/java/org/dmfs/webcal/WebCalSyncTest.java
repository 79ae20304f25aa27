/*
 * Syncs an iCalendar feed, served by an in-process HTTP server on a free loopback port, into the
 * calendar provider registered for CalendarContract, and checks the stored events across three
 * syncs. setUp starts the server, registers the provider and account service, and creates the
 * account and a calendar whose URL points at the feed. The test swaps mFeed and mEtag between runs
 * of sync(); the server's handler reads them on its own thread. The first fetch must store every
 * event, the repeat with an unchanged ETag must get 304 and leave rows untouched, and a new ETag
 * must replace the event set.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taltevel.android.core.services.LegacyAccountService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.calendarsync.CalendarStore;
import org.dmfs.carddav.lib.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CalendarProvider;


/**
 * A WebCal subscription synced by the calendar sync (webcal: sync id) from a feed served over HTTP on 127.0.0.1 into the calendar provider
 * stand-in: read once, answered 304 the next time, then changed.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCalSyncTest
{
	/**
	 * Milliseconds per day, as a long so the multiplication by later day counts cannot overflow
	 * int.
	 */
	private final static long DAY = 24L * 60 * 60 * 1000;

	private HttpServer mServer;
	/**
	 * Written by the test thread and read by the server's handler thread, hence volatile.
	 */
	private volatile String mFeed;
	private volatile String mEtag;
	/**
	 * Counts requests answered 304, letting the test prove the sync sent If-None-Match with the
	 * current ETag.
	 */
	private int mNotModified;
	private Context mContext;
	private Account mAccount;


	@Before
	public void setUp() throws IOException
	{
		// Port 0 makes the OS pick a free port; later code reads it back through
		// getAddress().getPort().
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/feeds/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] body = mFeed.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/calendar");
				// HEAD answers 200 with no body (-1) and returns before the ETag header is added.
				if ("HEAD".equals(exchange.getRequestMethod()))
				{
					// like many feed servers: no ETag on HEAD
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
					return;
				}
				exchange.getResponseHeaders().add("ETag", mEtag);
				// A conditional GET whose If-None-Match equals the current ETag gets 304 with no
				// body; any other GET gets the full feed.
				if (mEtag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
				{
					mNotModified++;
					exchange.sendResponseHeaders(304, -1);
				}
				else
				{
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		mServer.start();

		mContext = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		Intent accountService = new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(mContext.getPackageName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(accountService,
			new ComponentName(mContext, LegacyAccountService.class), Robolectric.setupService(LegacyAccountService.class).onBind(accountService));
		shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);

		// the account and calendar the subscription screen makes
		String url = "webcal://127.0.0.1:" + mServer.getAddress().getPort() + "/feeds/holidays.ics";
		// The account's HOST and URL user data both hold the webcal URL of the feed.
		mAccount = new Account("holidays", mContext.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("HOST", url);
		userData.putString("URL", url);
		AccountManager.get(mContext).addAccountExplicitly(mAccount, null, userData);
		CalendarStore store = new CalendarStore(mContext, mAccount.name, mAccount.type);
		store.insertCalendar("Holidays", url, 0xffff8000, true);
		store.flushPendingBatches();
	}


	@After
	public void tearDown()
	{
		mServer.stop(0);
	}


	@Test
	public void testFeedSyncedReadOnly() throws Exception
	{
		// Midnight UTC two days from now, so the events lie ahead: if now/DAY is 20000, day is
		// 20002 * DAY.
		long day = (System.currentTimeMillis() / DAY + 2) * DAY;
		mEtag = "\"v1\"";
		mFeed = feed(event("e1", day, "Bank holiday", null) + event("e2", day + DAY, "School holiday", null)
			+ event("e3", day + 2 * DAY, "Market day", "RRULE:FREQ=WEEKLY;COUNT=4\r\n"));
		sync();
		assertEquals(3, count(null));
		assertEquals(1, count("title='Market day' and rrule like 'FREQ=WEEKLY;COUNT=4%'"));
		// Kept so the 304 run can show the row was left in place rather than deleted and inserted
		// again.
		long firstId = id("Bank holiday");

		// an hour later the feed is asked again: 304, nothing changes
		sync();
		// The second sync must make exactly one conditional request that the server answers 304.
		assertEquals(1, mNotModified);
		assertEquals(3, count(null));
		assertEquals(firstId, id("Bank holiday"));

		// the feed changes: one event renamed, one gone
		mEtag = "\"v2\"";
		// e2 is dropped and e1 gets a new title under the same UID, so the sync must remove one
		// row and update another.
		mFeed = feed(event("e1", day, "Bank holiday (moved)", null) + event("e3", day + 2 * DAY, "Market day", "RRULE:FREQ=WEEKLY;COUNT=4\r\n"));
		sync();
		assertEquals(2, count(null));
		assertEquals(1, count("title='Bank holiday (moved)'"));
		assertEquals(0, count("title='School holiday'"));
	}


	/**
	 * Runs the calendar sync as the sync manager would, an hour after the last one (the feed's refresh interval has passed).
	 */
	private void sync() throws Exception
	{
		// Looks up the stored resource by the http form of the feed's host, port and path, then
		// moves its last HEAD and download times back one hour.
		WebCalResource resource = WebCalResource.fromUri(mContext,
			Uri.parse("http://127.0.0.1:" + mServer.getAddress().getPort() + "/feeds/holidays.ics"));
		resource.setLastHead(resource.getLastHead() - 3600000);
		resource.setLastDownload(resource.getLastDownload() - 3600000);
		resource.save(mContext);
		// doSync must return true; the ServerSettings carry no settings here.
		assertTrue(new CalendarSyncAdapter(mContext, false).doSync(mAccount, new Bundle(), CalendarContract.AUTHORITY, null, new SyncResult(),
			new ServerSettings(null)));
	}


	private int count(String selection)
	{
		// A null selection counts every row the provider returns for the events URI.
		Cursor c = mContext.getContentResolver().query(Events.CONTENT_URI, null, selection, null, null);
		try
		{
			return c.getCount();
		}
		finally
		{
			c.close();
		}
	}


	private long id(String title)
	{
		Cursor c = mContext.getContentResolver().query(Events.CONTENT_URI, new String[] { Events._ID }, "title=?", new String[] { title }, null);
		try
		{
			// Fails with the title as message if no event has it; otherwise returns the first
			// match's _id.
			assertTrue(title, c.moveToFirst());
			return c.getLong(0);
		}
		finally
		{
			c.close();
		}
	}


	private static String feed(String events)
	{
		// Wraps VEVENT text in a VCALENDAR with CRLF line ends, as iCalendar requires.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:Holidays\r\n" + events + "END:VCALENDAR\r\n";
	}


	private static String event(String uid, long start, String title, String rrule)
	{
		// Times are formatted in UTC with a trailing Z, so the result does not depend on the
		// default zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// DTEND is start plus one hour. The rrule string is inserted as given, so callers must end
		// it with CRLF.
		return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20261116T100000Z\r\nDTSTART:" + format.format(new Date(start)) + "\r\nDTEND:"
			+ format.format(new Date(start + 3600000)) + "\r\nSUMMARY:" + title + "\r\n" + (rrule == null ? "" : rrule) + "END:VEVENT\r\n";
	}
}
