/*
 * Reads iCalendar text into a VCalendar tree, writes it back and reads it again, comparing the two
 * parses and the decoded values of single properties. A second case builds an event from scratch
 * and checks the written lines and a generated time zone definition. A third checks how Duration
 * and RecurrenceRule reject bad input, and what lax parsing keeps.
 */
package org.dmfs.mimedir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.format.Time;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.TimezoneLibrary;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import compat.calendar.common.Duration;


/**
 * An iCalendar event with an alarm, an attendee, a duration and a recurrence rule is read and written back.
 */
@RunWith(RobolectricTestRunner.class)
public class ICalendarTest
{
	/**
	 * The text covers an escaped comma, a lower-case BYDAY, a folded DESCRIPTION and a nested
	 * VALARM.
	 */
	private final static String CALENDAR = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:1234@example.com\r\n"
		+ "DTSTART;TZID=Europe/Berlin:20120312T100000\r\nDURATION:PT1H30M\r\nSUMMARY:Meeting\\, weekly\r\nRRULE:FREQ=WEEKLY;byday=MO,WE;COUNT=10\r\n"
		+ "EXDATE:20120314T090000Z\r\nATTENDEE;CN=Jane Doe;PARTSTAT=ACCEPTED:mailto:jane@example.com\r\nDESCRIPTION:A long description that is folded\r\n"
		+ "  over two lines\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";


	private static VCalendar parse(String calendar) throws Exception
	{
		// Registers the calendar components before the registry can build them; each parse call
		// repeats it.
		VCalendar.initialize();
		return (VCalendar) ComponentRegistry.parse(new EntityDefinition(new ByteArrayInputStream(calendar.getBytes("UTF-8")), "UTF-8", 29), 93);
	}


	@Test
	public void testReadWriteRead() throws Exception
	{
		VCalendar calendar = parse(CALENDAR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		calendar.writeTo(out);
		VCalendar again = parse(out.toString("UTF-8"));
		// Writing and re-reading must give the same content lines as the first parse.
		assertEquals(calendar.toLines(new ArrayList<String>()), again.toLines(new ArrayList<String>()));

		VEvent event = (VEvent) again.getComponents(VEvent.class).iterator().next();
		// The iCalendar escape backslash-comma decodes to a plain comma.
		assertEquals("Meeting, weekly", ((TextEntity) event.getProperty("SUMMARY")).getValue());
		// Unfolding removes the line break and one leading space of the continuation, leaving
		// exactly one space before "over".
		assertEquals("A long description that is folded over two lines", ((TextEntity) event.getProperty("DESCRIPTION")).getValue());
		Time start = ((DateTimeEntity) event.getProperty("DTSTART")).getValue();
		assertEquals("Europe/Berlin", start.timezone);
		// 10:00 in Berlin on 12 March 2012 is before the switch to summer time, so UTC+1, which is
		// 09:00Z, 1331542800000 ms.
		assertEquals(1331542800000L, start.toMillis(false));
		// The EXDATE instant, 09:00Z on the 14th, is exactly two days after the start.
		assertEquals(1331542800000L + 2 * 86400000L, ((DateTimeListEntity) event.getProperty("EXDATE")).getValue().get(0).toMillis(false));

		Duration duration = new Duration();
		duration.parse(((TextEntity) event.getProperty("DURATION")).getValue());
		// PT1H30M is 5400 s, so the end lies 5400000 ms after the start.
		assertEquals(start.toMillis(false) + 5400000L, duration.addTo(start.toMillis(false)));

		RecurrenceRule rule = new RecurrenceRule(((UnescapedTextEntity) event.getProperty("RRULE")).getValue(), RecurrenceRule.RfcMode.RFC5545_STRICT);
		rule.setWeekStart(rule.getWeekStart(), true);
		// The lower-case byday is written upper case, and the explicit week start adds WKST=MO.
		assertEquals("FREQ=WEEKLY;BYDAY=MO,WE;COUNT=10;WKST=MO", rule.toString());

		TextEntity attendee = (TextEntity) event.getProperty("ATTENDEE");
		assertEquals("mailto:jane@example.com", attendee.getValue());
		assertEquals("Jane Doe", attendee.getParameter("CN"));

		VAlarm alarm = (VAlarm) event.getComponents(VAlarm.class).iterator().next();
		duration.parse(((TextEntity) alarm.getProperty("TRIGGER")).getValue());
		// The TRIGGER -PT15M is 15 minutes before, -900000 ms.
		assertEquals(-900000L, duration.toMillis());
	}


	@Test
	public void testCreate() throws Exception
	{
		VCalendar.initialize();
		VCalendar calendar = (VCalendar) ComponentRegistry.createComponent("VCALENDAR", 29);
		VEvent event = (VEvent) ComponentRegistry.createComponent("VEVENT", 29);
		calendar.addComponent(event);
		// A start in UTC is written with a Z suffix, the same 09:00Z instant used in the read
		// case.
		Time start = new Time("UTC");
		start.set(1331542800000L);
		event.addProperty(VEvent.createProperty("", "DTSTART", start));
		List<Time> times = new ArrayList<Time>();
		times.add(start);
		event.addProperty(VEvent.createProperty("", "RDATE", times));
		event.setProperty(VEvent.createProperty("", "SUMMARY", "a;b"));
		event.setProperty(VEvent.createProperty("", "SUMMARY", "line1\nline2"));
		String written = calendar.toString();
		// The newline in the SUMMARY is expected escaped as backslash-n right after the RDATE
		// line.
		assertTrue(written, written.contains("DTSTART:20120312T090000Z\r\nRDATE:20120312T090000Z\r\nSUMMARY:line1\\nline2\r\n"));
		assertTrue(written, written.startsWith("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"));

		String timezone = TimezoneLibrary.getTimezone("Europe/Berlin").toString();
		// The Berlin definition's daylight part switches from +0100 to +0200 on the last Sunday of
		// March at 02:00.
		assertTrue(timezone, timezone.contains("BEGIN:DAYLIGHT\r\nDTSTART:19700329T020000\r\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU\r\n"
			+ "TZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\nEND:DAYLIGHT\r\n"));
	}


	@Test
	public void testDurationAndRuleChecks() throws Exception
	{
		Duration d = new Duration();
		// Strict parsing rejects a bare P, a bare PT, hours without the T separator, and
		// lower-case letters.
		for (String invalid : new String[] { "P", "PT", "P1D2H", "p1d" })
		{
			try
			{
				d.parse(invalid);
				fail(invalid);
			}
			catch (java.text.ParseException e)
			{
				// expected
			}
		}
		// The second argument accepts the lower case and the missing T, and the value is written
		// normalized.
		d.parse("p1d2h", true);
		assertEquals("P1DT2H", d.toString());
		d.setSeconds(d.getSeconds() + 22 * 3600);
		// 26 h plus 22 h is 48 h, which prints as two days.
		assertEquals("P2D", d.toString());
		d.fromMillis(-14 * 86400000L);
		// Minus 14 days is a whole number of weeks, so it prints as -P2W.
		assertEquals("-P2W", d.toString());

		// In strict mode each fails: no FREQ, COUNT together with UNTIL, hour 24, BYMONTHDAY with
		// WEEKLY, and the unknown FOO part.
		for (String invalid : new String[] { "BYDAY=MO", "FREQ=DAILY;COUNT=2;UNTIL=20120101", "FREQ=DAILY;BYHOUR=24", "FREQ=WEEKLY;BYMONTHDAY=1",
			"FREQ=DAILY;FOO=1" })
		{
			try
			{
				new RecurrenceRule(invalid, RecurrenceRule.RfcMode.RFC5545_STRICT);
				fail(invalid);
			}
			catch (InvalidRecurrenceRuleException e)
			{
				// expected
			}
		}
		// Lax mode keeps the rule but puts FREQ first in upper case, keeps COUNT over UNTIL, drops
		// hour 24, drops FOO and ignores the trailing semicolon.
		assertEquals("FREQ=DAILY;COUNT=2;BYHOUR=1", new RecurrenceRule("COUNT=2;FREQ=daily;UNTIL=20120101;BYHOUR=24,1;FOO=1;", RecurrenceRule.RfcMode.RFC2445_LAX)
			.toString());
	}
}
