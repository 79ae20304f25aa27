/*
 * Exercises DavClient and its method classes against the Radicale server. It covers OPTIONS and
 * principal lookup with right and wrong credentials, and discovery of the principal's home sets
 * and the collections in them. It also runs a full round trip of create, list, multiget,
 * conditional update and delete for calendar and address book items. Collections are made with the
 * nested Create method under random names. The private helpers supply the sync-collection listing
 * and the iCalendar and vCard text that the round trip stores.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dav.methods.AddressBookMultigetReport;
import org.dmfs.dav.methods.CalendarMultigetReport;
import org.dmfs.dav.methods.DavMethod;
import org.dmfs.dav.methods.DeleteMethod;
import org.dmfs.dav.methods.OptionsMethod;
import org.dmfs.dav.methods.PropFindMethod;
import org.dmfs.dav.methods.PutMethod;
import org.dmfs.dav.methods.ReportMethod;
import org.dmfs.dav.methods.SyncCollectionReport;
import org.dmfs.dav.parsing.DavProperty;
import org.dmfs.dav.parsing.DavResponse;
import org.dmfs.dav.parsing.HrefListProperty;
import org.dmfs.dav.parsing.HrefsProperty;
import org.dmfs.dav.parsing.ResourceType;
import org.dmfs.dav.parsing.ResponseCallback;
import org.dmfs.dav.parsing.TextProperty;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The DAV client against the Radicale of stubs/radicale (system property radicale.url, default http://127.0.0.1:5232/).
 */
@RunWith(RobolectricTestRunner.class)
public class DavClientRadicaleTest
{
	/**
	 * Overridden with the radicale.url system property; the URLs below append paths relative to
	 * this base, which ends with a slash.
	 */
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");
	private final static String CALDAV = "urn:ietf:params:xml:ns:caldav";
	private final static String CARDDAV = "urn:ietf:params:xml:ns:carddav";


	/**
	 * Each call builds a new client with its own credentials, so the wrong-password client below
	 * does not affect the others.
	 */
	private static DavClient client(String user, String password)
	{
		DavClient client = new DavClient(BASE)
		{
		};
		client.setBasicCredentials(user, password);
		return client;
	}


	@Test
	public void testServerCheckAndPrincipal()
	{
		DavClient client = client("test", "test");
		OptionsMethod options = new OptionsMethod(URI.create(BASE));
		assertTrue(client.execute(options));
		assertTrue(options.hasDavFeature("calendar-access"));
		assertTrue(options.hasDavFeature("addressbook"));
		assertTrue(options.isMethodAllowed("REPORT"));

		// findPrincipals(null) returns the principal URL of the signed-in user, here BASE followed
		// by test/.
		assertEquals(Arrays.asList(BASE + "test/"), new ArrayList<String>(client.findPrincipals(null)));
		// Lowercased, so the scheme name is checked without regard to case.
		assertEquals("basic", client.getAuthSchemeName().toLowerCase());

		try
		{
			// A wrong password makes the server refuse the request, and findPrincipals reports
			// that by throwing a DavWrappedException.
			client("test", "wrong").findPrincipals(null);
			fail("no 401 reported");
		}
		catch (Exception e)
		{
			assertTrue(e instanceof DavWrappedException);
		}
	}


	@Test
	public void testHomeSetDiscovery()
	{
		DavClient client = client("test", "test");
		client.allowWrite();
		String calendar = "test/cal-" + UUID.randomUUID() + "/";
		String addressbook = "test/book-" + UUID.randomUUID() + "/";
		// The calendar gets a display name and an RRGGBBAA color, and the address book gets a
		// display name, so the depth 1 listing below has values to check.
		assertTrue(client.execute(new Create(calendar, "MKCALENDAR", "<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"" + CALDAV + "\"><D:set><D:prop>"
			+ "<D:displayname>Work</D:displayname><I:calendar-color xmlns:I=\"http://apple.com/ns/ical/\">#FF0000FF</I:calendar-color>"
			+ "</D:prop></D:set></C:mkcalendar>")));
		assertTrue(client.execute(new Create(addressbook, "MKCOL", "<D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"" + CARDDAV + "\"><D:set><D:prop>"
			+ "<D:resourcetype><D:collection/><CR:addressbook/></D:resourcetype><D:displayname>Friends</D:displayname></D:prop></D:set></D:mkcol>")));

		// the home sets of the principal
		PropFindMethod principal = new PropFindMethod(URI.create(BASE + "test/"));
		// Depth 0 asks for the properties of the principal resource alone.
		principal.setDepth(0);
		HrefListProperty calendarHome = new HrefListProperty("calendar-home-set", CALDAV);
		HrefListProperty addressbookHome = new HrefsProperty(HrefsProperty.elementName(), CARDDAV);
		principal.addProperty(calendarHome);
		principal.addProperty(addressbookHome);
		assertTrue(client.execute(principal));
		// Both home sets point to the principal's own collection, given as a path.
		assertEquals(Arrays.asList("/test/"), calendarHome.getHrefs());
		assertEquals(Arrays.asList("/test/"), addressbookHome.getHrefs());

		// the collections in the home set
		final Map<String, String[]> found = new HashMap<String, String[]>();
		PropFindMethod home = new PropFindMethod(URI.create(BASE + "test/"));
		// Depth 1 returns the home itself and its direct members, each handed to the callback
		// below.
		home.setDepth(1);
		home.addProperty(DavProperty.createDefault(ResourceType.elementName()));
		home.addProperty(DavProperty.createDefault("displayname"));
		home.addProperty(DavProperty.create("calendar-color", "http://apple.com/ns/ical/"));
		home.setResultHandler(new ResponseCallback()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				ResourceType type = (ResourceType) response.getProperty("resourcetype");
				TextProperty name = (TextProperty) response.getProperty("displayname");
				TextProperty color = (TextProperty) response.getProperty("calendar-color", "http://apple.com/ns/ical/");
				// Each href path maps to a kind, a display name and a color, with null where the
				// server returns none. The resource type is matched by namespace and local name
				// joined with a colon, as in urn:ietf:params:xml:ns:caldav:calendar.
				found.put(response.getHref().getPath(), new String[] { type.hasType(CALDAV + ":calendar") ? "calendar"
					: type.hasType(CARDDAV + ":addressbook") ? "addressbook" : "other", name == null ? null : name.getValue(),
					color == null ? null : color.getValue() });
				return true;
			}
		});
		assertTrue(client.execute(home));
		// The leading slash is added because the keys are absolute paths while calendar is
		// relative to BASE; the address book has no color, so its third entry is null.
		assertEquals(Arrays.asList("calendar", "Work", "#FF0000FF"), Arrays.asList(found.get("/" + calendar)));
		assertEquals(Arrays.asList("addressbook", "Friends", null), Arrays.asList(found.get("/" + addressbook)));
	}


	@Test
	public void testEventsAndVCards() throws IOException
	{
		DavClient client = client("test", "test");
		client.allowWrite();
		String calendar = "test/cal-" + UUID.randomUUID() + "/";
		// A null body makes buildEntity return null, so MKCALENDAR is sent without a body.
		assertTrue(client.execute(new Create(calendar, "MKCALENDAR", null)));
		String addressbook = "test/book-" + UUID.randomUUID() + "/";
		assertTrue(client.execute(new Create(addressbook, "MKCOL", "<D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"" + CARDDAV + "\"><D:set><D:prop>"
			+ "<D:resourcetype><D:collection/><CR:addressbook/></D:resourcetype></D:prop></D:set></D:mkcol>")));

		// The expected text belongs to the second item, Lunch or Bob, which roundTrip looks for in
		// the multiget result.
		roundTrip(client, calendar, ".ics", "text/calendar; charset=utf-8", new String[] { event("e1", "Meeting"), event("e2", "Lunch") },
			new CalendarMultigetReport(URI.create(BASE + calendar)), "calendar-data", CALDAV, "SUMMARY:Lunch");
		roundTrip(client, addressbook, ".vcf", "text/vcard; charset=utf-8", new String[] { vcard("c1", "Alice"), vcard("c2", "Bob") },
			new AddressBookMultigetReport(URI.create(BASE + addressbook)), "address-data", CARDDAV, "FN:Bob");
	}


	/**
	 * Puts two items, lists them by sync token, fetches them with a multiget, changes one, deletes both and lists the changes again.
	 */
	private static void roundTrip(DavClient client, String collection, String extension, String contentType, String[] items, ReportMethod multiget,
		final String dataName, final String dataNamespace, String expected) throws IOException
	{
		// hrefs hold absolute paths, a slash followed by the collection, itemN and the extension,
		// so they match the paths of the response hrefs.
		List<String> hrefs = new ArrayList<String>();
		String firstEtag = null;
		for (int i = 0; i < items.length; ++i)
		{
			PutMethod put = new PutMethod(URI.create(BASE + collection + "item" + i + extension));
			put.setContentType(contentType);
			// Sent with the If-None-Match condition, so a second PUT to an existing item fails, as
			// checked below.
			put.setIfNoneMatch();
			put.setEntity(new StringEntity(items[i], "UTF-8"));
			assertTrue(client.execute(put));
			// Keeps the first non-null ETag: item0's if the server returned one, otherwise the
			// first one returned later.
			firstEtag = firstEtag == null ? put.getEtag() : firstEtag;
			hrefs.add("/" + collection + "item" + i + extension);
		}
		// creating an existing item fails
		PutMethod again = new PutMethod(URI.create(BASE + collection + "item0" + extension));
		again.setContentType(contentType);
		again.setIfNoneMatch();
		again.setEntity(new StringEntity(items[0], "UTF-8"));
		// The existing item0 fails the condition: execute returns false with status 412.
		assertFalse(client.execute(again));
		assertEquals(412, again.getStatusCode());

		Map<String, Integer> changes = new HashMap<String, Integer>();
		// A null token asks for the full listing, so both new items appear in changes.
		String token = sync(client, collection, null, changes);
		assertNotNull(token);
		assertEquals(2, changes.size());

		final Map<String, String> data = new HashMap<String, String>();
		multiget.setResultHandler(new ResponseCallback()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				data.put(response.getHref().getPath(), ((TextProperty) response.getProperty(dataName, dataNamespace)).getValue());
				return true;
			}
		});
		// addHrefs and addProperty are called on the concrete report type, so the parameter is
		// cast to whichever of the two was passed.
		if (multiget instanceof CalendarMultigetReport)
		{
			((CalendarMultigetReport) multiget).addHrefs(hrefs);
			((CalendarMultigetReport) multiget).addProperty(DavProperty.create(dataName, dataNamespace));
		}
		else
		{
			((AddressBookMultigetReport) multiget).addHrefs(hrefs);
			((AddressBookMultigetReport) multiget).addProperty(DavProperty.create(dataName, dataNamespace));
		}
		assertTrue(client.execute(multiget));
		assertEquals(2, data.size());
		// hrefs.get(1) is the second item, whose data must contain the expected line, such as
		// SUMMARY:Lunch.
		assertTrue(data.get(hrefs.get(1)).contains(expected));

		// an update with the known ETag succeeds, with an outdated one it fails
		PutMethod update = new PutMethod(URI.create(BASE + hrefs.get(0).substring(1)));
		update.setContentType(contentType);
		update.setIfMatch(firstEtag);
		// An extra X-CHANGED line before UID makes the new content differ from the stored one.
		update.setEntity(new StringEntity(items[0].replace("UID:", "X-CHANGED:1\r\nUID:"), "UTF-8"));
		assertTrue(client.execute(update));
		// Sending the same update again reuses firstEtag, which the first update made outdated, so
		// the server answers 412.
		assertFalse(client.execute(update));
		assertEquals(412, update.getStatusCode());

		changes.clear();
		// Since the previous token only item0 changed; sync maps its status 0 to 200.
		token = sync(client, collection, token, changes);
		assertEquals(Integer.valueOf(200), changes.get(hrefs.get(0)));
		assertEquals(1, changes.size());

		// Both items are deleted, and the next listing from the same token reports each with
		// status 404; the token it returns is not used.
		for (String href : hrefs)
		{
			DeleteMethod delete = new DeleteMethod(URI.create(BASE + href.substring(1)));
			assertTrue(client.execute(delete));
		}
		changes.clear();
		sync(client, collection, token, changes);
		assertEquals(Integer.valueOf(404), changes.get(hrefs.get(0)));
		assertEquals(Integer.valueOf(404), changes.get(hrefs.get(1)));
	}


	/**
	 * Runs a sync-collection report and puts the status of each member into changes (0 for a member listed with properties).
	 */
	private static String sync(DavClient client, String collection, String token, final Map<String, Integer> changes)
	{
		// Depth 1 lists the members of the collection; a null token asks for all of them, and a
		// previous token asks for the changes since it.
		SyncCollectionReport report = new SyncCollectionReport(URI.create(BASE + collection));
		report.setDepth(1);
		report.setSyncToken(token);
		// getetag is requested so that members still present come back with a property.
		report.addProperty(DavProperty.createDefault("getetag"));
		report.setResultHandler(new ResponseCallback()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				// A member returned with properties has status 0 and is stored as 200; removed
				// members keep their own status, such as 404.
				changes.put(response.getHref().getPath(), response.getStatus() == 0 ? 200 : response.getStatus());
				return true;
			}
		});
		assertTrue(client.execute(report));
		// The new token from the answer, to be passed to the next call.
		return report.getSyncToken();
	}


	private static String event(String uid, String summary)
	{
		// Lines end with CRLF; the dates are fixed, so every call with the same arguments returns
		// the same text.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20261216T100000Z\r\n"
			+ "DTSTART:20261217T100000Z\r\nDTEND:20261217T110000Z\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}


	private static String vcard(String uid, String name)
	{
		// vCard 3.0 text with CRLF line ends; FN carries the name that the multiget check looks
		// for.
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nEND:VCARD\r\n";
	}


	/**
	 * MKCALENDAR or MKCOL with an optional body, the collections the tests need.
	 */
	public final static class Create extends DavMethod
	{
		/**
		 * The HTTP verb sent, MKCALENDAR or MKCOL.
		 */
		private final String mMethod;
		/**
		 * The XML request body, or null to send none.
		 */
		private final String mBody;


		public Create(String path, String method, String body)
		{
			// path is relative to BASE and ends with a slash.
			super(BASE + path);
			mMethod = method;
			mBody = body;
		}


		@Override
		protected HttpEntity buildEntity() throws IOException
		{
			return mBody == null ? null : new StringEntity(mBody, "UTF-8");
		}


		@Override
		public boolean handleResponse(HttpResponse response) throws IOException
		{
			// The status goes into the inherited statusCode field, where callers such as roundTrip
			// read it.
			statusCode = response.getStatusLine().getStatusCode();
			// The response body is read to the end, so the connection is free for the next
			// request.
			EntityUtils.consume(response.getEntity());
			// Only 201 Created counts as success, so a collection that already exists makes
			// execute return false.
			return statusCode == 201;
		}


		@Override
		public boolean processesBody()
		{
			return true;
		}


		@Override
		public String getMethod()
		{
			// Returned as the request's HTTP method name.
			return mMethod;
		}
	}
}
