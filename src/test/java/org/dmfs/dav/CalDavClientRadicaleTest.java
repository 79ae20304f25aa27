/*
 * Creates a to-do calendar on the Radicale server with an extended MKCALENDAR, then checks that
 * CalDavClient.findCalendars on the /test/ home returns it with its name, its color and VTODO as
 * its only component.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Calendar discovery through CalDavClient against the Radicale of stubs/radicale (system property radicale.url).
 */
@RunWith(RobolectricTestRunner.class)
public class CalDavClientRadicaleTest
{
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");


	@Test
	public void testFindCalendars()
	{
		CalDavClient client = new CalDavClient(BASE);
		client.setBasicCredentials("test", "test");
		client.allowWrite();
		// A random name gives each run a new collection; Create counts only 201 as success, so
		// creating one that already exists would fail this assertion.
		String calendar = "test/cal-" + UUID.randomUUID() + "/";
		assertTrue(client.execute(new DavClientRadicaleTest.Create(calendar, "MKCALENDAR",
			"<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:set><D:prop><D:displayname>Work</D:displayname>"
				+ "<I:calendar-color xmlns:I=\"http://apple.com/ns/ical/\">#FF0000FF</I:calendar-color>"
				+ "<C:supported-calendar-component-set><C:comp name=\"VTODO\"/></C:supported-calendar-component-set></D:prop></D:set></C:mkcalendar>")));

		AbstractCalendarResource found = null;
		for (AbstractCalendarResource resource : client.findCalendars("/test/"))
		{
			// Matched by the end of the URI, since earlier runs leave other calendars in the same
			// home.
			if (resource.getUri().toString().endsWith(calendar))
			{
				found = resource;
			}
		}
		assertNotNull(found);
		assertEquals("Work", found.getDisplayName());
		// The RRGGBBAA color #FF0000FF is expected back as ARGB 0xffff0000: the trailing alpha ff
		// moves to the front.
		assertEquals(Integer.valueOf(0xffff0000), found.getColor());
		assertTrue(found.isOnlyComponent(AbstractCalendarResource.ComponentType.VTODO));
	}
}
