/*
 * Runs a local HTTP server that serves one three-event feed and counts full GETs and 304 answers,
 * then checks WebCalSource end to end. The probe reads the feed's name, color and refresh rate and
 * saves it; a sync reads its events as per-UID URLs; a second sync gets a 304 and keeps the same
 * URLs and ETag. The server starts before each test and stops after it, and the second test stops
 * it first so that the probe meets a closed port.
 */
package org.dmfs.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * A WebCal feed served over HTTP on 127.0.0.1: probed, read, and read again with a 304.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCalSourceTest
{
	/**
	 * X-PUBLISHED-TTL PT2H is two hours, which the test expects to be stored as a refresh rate of
	 * 7,200,000 ms.
	 */
	private final static String FEED = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nX-WR-CALNAME:Holidays\r\nX-APPLE-CALENDAR-COLOR:#FF8000\r\n"
		+ "X-PUBLISHED-TTL:PT2H\r\n" + event("e1", "20261201T100000Z", null) + event("e2", "20261202T100000Z", null)
		+ event("e3", "20261203T100000Z", "RRULE:FREQ=WEEKLY;COUNT=4\r\n") + "END:VCALENDAR\r\n";

	private HttpServer mServer;
	/**
	 * Both counters are read before and after the second sync to show that it needed no full
	 * download.
	 */
	private int mFullGets;
	private int mNotModified;


	private static String event(String uid, String start, String rrule)
	{
		return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20261116T100000Z\r\nDTSTART:" + start + "\r\nSUMMARY:event " + uid + "\r\n" + (rrule == null ? "" : rrule)
			+ "END:VEVENT\r\n";
	}


	@Before
	public void setUp() throws IOException
	{
		VCalendar.initialize();
		// Port 0 lets the system pick a free port, and url() reads it back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/feeds/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/calendar");
				// Every answer carries the same ETag, so a client that sends it back in
				// If-None-Match gets a 304.
				exchange.getResponseHeaders().add("ETag", "\"v1\"");
				if ("HEAD".equals(exchange.getRequestMethod()))
				{
					// A length of -1 sends headers only, as a HEAD answer needs.
					exchange.sendResponseHeaders(200, -1);
				}
				else if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
				{
					mNotModified++;
					exchange.sendResponseHeaders(304, -1);
				}
				else
				{
					mFullGets++;
					// Any GET without the matching If-None-Match gets the full feed with its exact
					// byte length.
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		mServer.start();
	}


	@After
	public void tearDown()
	{
		mServer.stop(0);
	}


	private String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/feeds/holidays.ics";
	}


	private static List<String> sorted(Iterator<String> it)
	{
		List<String> result = new ArrayList<String>();
		while (it.hasNext())
		{
			result.add(it.next());
		}
		// Sorting fixes the order: the URLs differ only in the UID after "#", so e3 comes last.
		Collections.sort(result);
		return result;
	}


	@Test
	public void testProbeReadAndNotModified() throws Exception
	{
		Context context = RuntimeEnvironment.application;

		WebCalSource probe = new WebCalSource(context, url());
		assertTrue(probe.throttleRequests());
		AbstractCalendarResource resource = probe.discoverCalendar();
		assertEquals("Holidays", resource.getDisplayName());
		// #FF8000 with full alpha added gives 0xffff8000.
		assertEquals(Integer.valueOf(0xffff8000), resource.getColor());
		((WebCalResource) resource).save(context);
		Cursor c = new WebCalDatabaseHelper(context).getReadableDatabase().rawQuery("SELECT refresh_rate FROM webcals WHERE uri = ?",
			new String[] { url() });
		assertTrue(c.moveToFirst());
		assertEquals(2 * 3600 * 1000L, c.getLong(0));
		c.close();

		WebCalSource source = new WebCalSource(context, url(), true);
		source.sync(null, false, false);
		List<String> urls = sorted(source.getChangedUrls());
		assertEquals(3, urls.size());
		assertEquals(url() + "#e3", urls.get(2));
		// e3 is the only event with an RRULE, and its fetched calendar is expected to keep that
		// rule.
		assertTrue(source.fetchCalendar(urls.get(2)).toString().contains("RRULE:FREQ=WEEKLY;COUNT=4"));
		String etag = source.getEtag(urls.get(0));
		assertNotNull(etag);
		int gets = mFullGets;
		int notModified = mNotModified;

		// the second read is answered with 304 and changes nothing
		WebCalSource again = new WebCalSource(context, url(), true);
		again.sync(null, false, false);
		assertEquals(notModified + 1, mNotModified);
		assertEquals(urls, sorted(again.getChangedUrls()));
		assertEquals(etag, again.getEtag(urls.get(0)));
		// One more 304 and no extra full GET show that the second sync got no body yet still
		// reports the same URLs and ETag.
		assertEquals(gets, mFullGets);
	}


	/**
	 * The setup screen (PasswordQueryActivity) reports an IOException as a connection error.
	 */
	@Test(expected = IOException.class)
	public void testUnreachable() throws Exception
	{
		mServer.stop(0);
		// throttleRequests is expected to contact the server, since it throws IOException against
		// the stopped one.
		new WebCalSource(RuntimeEnvironment.application, url()).throttleRequests();
	}
}
