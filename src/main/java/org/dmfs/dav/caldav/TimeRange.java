/*
 * Builds a CalDAV time-range element. Each non-null bound is converted to UTC and written in
 * iCalendar form, and a null bound leaves its attribute out.
 */
package org.dmfs.dav.caldav;

import android.text.format.Time;

import java.io.IOException;

import org.dmfs.xml.XmlException;

public class TimeRange extends CalDavElement
{

	public TimeRange(Time start, Time end) throws IOException, XmlException
	{
		super("time-range");

		if (start != null)
		{
			// switchTimezone converts the caller's Time object in place, so the passed instance is
			// left in UTC.
			start.switchTimezone("UTC");
			setAttribute("start", start.format2445());
		}
		if (end != null)
		{
			end.switchTimezone("UTC");
			setAttribute("end", end.format2445());
		}
	}
}
