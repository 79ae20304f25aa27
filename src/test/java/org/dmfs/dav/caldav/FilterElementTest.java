/*
 * Checks that a FilterElement handed to the XmlWriter before its children were added is still
 * written with all of them when the writer is closed. It does so by parsing the output and joining
 * the names of the start tags into one path.
 */
package org.dmfs.dav.caldav;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.dmfs.xml.XmlWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;


/**
 * A calendar-query filter is written with the children added after the writer took its root, as the REPORT methods build their bodies.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterElementTest
{
	@Test
	public void testFilterWrittenOnClose() throws Exception
	{
		StringWriter out = new StringWriter();
		XmlWriter writer = new XmlWriter(out);
		// Every element must come out in this CalDAV namespace, as checked for each start tag
		// below.
		writer.declareNamespace("urn:ietf:params:xml:ns:caldav");
		FilterElement filter = new FilterElement();
		// The filter is handed to the writer while still empty; its children are added afterwards.
		writer.writeElement(filter);
		CompFilter calendar = new CompFilter("VCALENDAR");
		filter.addChild(calendar);
		// With no start or end, the time range is expected to carry no attributes, so the path
		// shows it without brackets.
		calendar.addChild(new CompFilter("VEVENT").addChild(new TimeRange(null, null)));
		writer.close();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespace awareness is needed for getNamespace to return the URI.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(out.toString()));
		StringBuilder path = new StringBuilder();
		while (parser.next() != XmlPullParser.END_DOCUMENT)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				assertEquals("urn:ietf:params:xml:ns:caldav", parser.getNamespace());
				path.append('/').append(parser.getName());
				if (parser.getAttributeCount() > 0)
				{
					// Only the name attribute is recorded, as in comp-filter[VEVENT].
					path.append('[').append(parser.getAttributeValue(null, "name")).append(']');
				}
			}
		}
		assertEquals("/filter/comp-filter[VCALENDAR]/comp-filter[VEVENT]/time-range", path.toString());
	}
}
