package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;
import android.text.format.Time;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.exceptions.ParameterException;

import java.util.ArrayList;
import java.util.List;


/**
 * An iCalendar property with a list of dates or times (like RDATE and EXDATE). Times are written in UTC.
 */
public class DateTimeListEntity extends VCalendarEntity
{

	public DateTimeListEntity(ContentProperty property)
	{
		super(property);
	}


	public DateTimeListEntity(String group, String name, List<Time> times)
	{
		super(new ContentProperty(group, name));
		mProperty.setValue(format(times, Time.TIMEZONE_UTC));
		if (!times.isEmpty() && times.get(0).allDay)
		{
			try
			{
				mProperty.setParameter("VALUE", "DATE");
			}
			catch (ParameterException e)
			{
				// VALUE is not protected
				throw new IllegalStateException(e);
			}
		}
	}


	/**
	 * Return the times of this property.
	 */
	public List<Time> getValue()
	{
		return parse(mProperty.getValue(), mProperty.getParameterValue("TZID"));
	}


	static Time parseTime(String value, String tz)
	{
		Time time = new Time(TextUtils.isEmpty(tz) ? Time.TIMEZONE_UTC : tz);
		time.parse(value);
		return time;
	}


	/**
	 * Parse a comma separated list of dates or times, optionally preceded by a time zone and a semicolon (like "Europe/Berlin;20120101T100000").
	 * 
	 * @param value
	 *            The list to parse, may be <code>null</code>.
	 * @param tz
	 *            The time zone of times without one.
	 * @return A list of {@link Time}s, empty if the value is empty or <code>null</code>.
	 */
	public static List<Time> parse(String value, String tz)
	{
		if (TextUtils.isEmpty(value))
		{
			return new ArrayList<Time>();
		}
		int semicolon = value.indexOf(';');
		if (semicolon >= 0)
		{
			tz = value.substring(0, semicolon).replaceFirst("(?i)^TZID=", "");
			value = value.substring(semicolon + 1);
		}
		List<Time> result = new ArrayList<Time>();
		for (String item : value.split(","))
		{
			if (item.trim().length() > 0)
			{
				result.add(parseTime(item.trim(), tz));
			}
		}
		return result;
	}


	/**
	 * Format a list of dates or times as a comma separated list. Times are converted to the given time zone, which precedes the list with a semicolon
	 * unless it's UTC.
	 * 
	 * @param times
	 *            The times to format, may be <code>null</code>.
	 * @param tz
	 *            The time zone to write the times in.
	 * @return The list or <code>null</code> if there are no times.
	 */
	public static String format(List<Time> times, String tz)
	{
		if (times == null || times.isEmpty())
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		if (!Time.TIMEZONE_UTC.equals(tz))
		{
			result.append(tz).append(';');
		}
		boolean first = true;
		for (Time time : times)
		{
			Time t = new Time(time);
			if (!t.allDay)
			{
				t.switchTimezone(tz);
			}
			result.append(first ? "" : ",").append(t.format2445());
			first = false;
		}
		return result.toString();
	}
}
