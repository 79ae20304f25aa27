package org.dmfs.mimedir.icalendar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;

import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.EntityDefinition;


/**
 * Builds VTIMEZONE components from the time zone rules of the system.
 */
public final class TimezoneLibrary
{
	private final static DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
	private final static String[] WEEKDAYS = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };


	private TimezoneLibrary()
	{
	}


	/**
	 * Return the definition of the given time zone with its current yearly rules.
	 * 
	 * @param tzid
	 *            The id of the time zone, like "Europe/Berlin".
	 * @return A {@link VTimezone} or <code>null</code> if the time zone is not known.
	 */
	public static VTimezone getTimezone(String tzid)
	{
		ZoneRules rules;
		try
		{
			rules = ZoneId.of(tzid).getRules();
		}
		catch (DateTimeException e)
		{
			return null;
		}
		StringBuilder b = new StringBuilder("BEGIN:VTIMEZONE\r\nTZID:").append(tzid).append("\r\n");
		if (rules.getTransitionRules().isEmpty())
		{
			ZoneOffset offset = rules.getOffset(Instant.now());
			appendObservance(b, "STANDARD", "19700101T000000", null, offset, offset);
		}
		for (ZoneOffsetTransitionRule rule : rules.getTransitionRules())
		{
			appendObservance(b, rule.getOffsetAfter().equals(rule.getStandardOffset()) ? "STANDARD" : "DAYLIGHT",
				rule.createTransition(1970).getDateTimeBefore().format(LOCAL_TIME), byDay(rule), rule.getOffsetBefore(), rule.getOffsetAfter());
		}
		b.append("END:VTIMEZONE\r\n");
		VCalendar.initialize();
		try
		{
			return (VTimezone) ComponentRegistry.parse(new EntityDefinition(new ByteArrayInputStream(b.toString().getBytes("UTF-8")), "UTF-8", 29), 29);
		}
		catch (InstantiationException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
	}


	/**
	 * Return the RRULE parts that give the day of a transition.
	 */
	private static String byDay(ZoneOffsetTransitionRule rule)
	{
		int day = rule.getDayOfMonthIndicator();
		String month = "BYMONTH=" + rule.getMonth().getValue();
		if (rule.getDayOfWeek() == null)
		{
			return month + ";BYMONTHDAY=" + day;
		}
		String weekday = WEEKDAYS[rule.getDayOfWeek().getValue() - 1];
		if (day < 0)
		{
			// the weekday on or before the day counted from the end of the month
			return (day % 7 == -1 ? month + ";BYDAY=" + (day / 7 - 1) + weekday : month + ";BYDAY=" + weekday + ";BYMONTHDAY=" + (day - 6) + ","
				+ (day - 5) + "," + (day - 4) + "," + (day - 3) + "," + (day - 2) + "," + (day - 1) + "," + day);
		}
		if (day + 6 == rule.getMonth().minLength())
		{
			// the weekday on or after the 7th last day is the last one
			return month + ";BYDAY=-1" + weekday;
		}
		// the weekday on or after the given day
		return day % 7 == 1 ? month + ";BYDAY=" + (day / 7 + 1) + weekday : month + ";BYDAY=" + weekday + ";BYMONTHDAY=" + day + "," + (day + 1) + ","
			+ (day + 2) + "," + (day + 3) + "," + (day + 4) + "," + (day + 5) + "," + (day + 6);
	}


	private static void appendObservance(StringBuilder b, String name, String start, String byDay, ZoneOffset from, ZoneOffset to)
	{
		b.append("BEGIN:").append(name).append("\r\nDTSTART:").append(start).append("\r\n");
		if (byDay != null)
		{
			b.append("RRULE:FREQ=YEARLY;").append(byDay).append("\r\n");
		}
		b.append("TZOFFSETFROM:").append(offset(from)).append("\r\nTZOFFSETTO:").append(offset(to)).append("\r\nEND:").append(name).append("\r\n");
	}


	private static String offset(ZoneOffset offset)
	{
		int seconds = offset.getTotalSeconds();
		int abs = Math.abs(seconds);
		return String.format("%s%02d%02d", seconds < 0 ? "-" : "+", abs / 3600, abs / 60 % 60);
	}
}
