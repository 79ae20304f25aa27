package compat.calendar.common;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * An RFC 5545 duration (like "-P1W" or "PT1H30M"). The public fields hold the sign (1 or -1) and the parts.
 */
public class Duration
{
	private final static Pattern STRICT = Pattern.compile("([+-])?P(?:(\\d+)W|(?:(\\d+)D)?(?:T(?=\\d)(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?)");

	/**
	 * Also takes lower case, white space, weeks with other parts and a missing "T".
	 */
	private final static Pattern LAX = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

	private final static long SECOND = 1000;
	private final static long MINUTE = 60 * SECOND;
	private final static long HOUR = 60 * MINUTE;
	private final static long DAY = 24 * HOUR;
	private final static long WEEK = 7 * DAY;

	public int sign = 1;
	public int weeks;
	public int days;
	public int hours;
	public int minutes;
	public int seconds;


	/**
	 * Parse a duration in the strict form of RFC 5545.
	 * 
	 * @throws ParseException
	 *             if the value is no valid duration.
	 */
	public void parse(String value) throws ParseException
	{
		parse(value, false);
	}


	/**
	 * Parse a duration.
	 * 
	 * @param value
	 *            The duration.
	 * @param lax
	 *            Whether to take forms RFC 5545 doesn't allow (lower case, white space, weeks with other parts, a missing "T").
	 * @throws ParseException
	 *             if the value is no valid duration.
	 */
	public void parse(String value, boolean lax) throws ParseException
	{
		if (value == null)
		{
			throw new ParseException("missing duration", 0);
		}
		String v = lax ? value.replaceAll("\\s+", "").toUpperCase() : value;
		Matcher m = (lax ? LAX : STRICT).matcher(v);
		if (!m.matches() || v.endsWith("P") || v.endsWith("T"))
		{
			throw new ParseException("invalid duration \"" + value + "\"", 0);
		}
		sign = "-".equals(m.group(1)) ? -1 : 1;
		weeks = number(m.group(2));
		days = number(m.group(3));
		hours = number(m.group(4));
		minutes = number(m.group(5));
		seconds = number(m.group(6));
	}


	private static int number(String value)
	{
		return value == null ? 0 : Integer.parseInt(value);
	}


	/**
	 * Return the length of this duration in milliseconds, negative if the sign is.
	 */
	public long toMillis()
	{
		return sign * (weeks * WEEK + days * DAY + hours * HOUR + minutes * MINUTE + seconds * SECOND);
	}


	/**
	 * Set this duration to the given number of milliseconds (whole seconds are kept). A number of whole weeks gives weeks, else days, hours, minutes and
	 * seconds.
	 */
	public void fromMillis(long millis)
	{
		sign = millis < 0 ? -1 : 1;
		long rest = Math.abs(millis) / SECOND * SECOND;
		weeks = rest > 0 && rest % WEEK == 0 ? (int) (rest / WEEK) : 0;
		rest -= weeks * WEEK;
		days = (int) (rest / DAY);
		hours = (int) (rest % DAY / HOUR);
		minutes = (int) (rest % HOUR / MINUTE);
		seconds = (int) (rest % MINUTE / SECOND);
	}


	/**
	 * Return the length of this duration in seconds, negative if the sign is.
	 */
	public int getSeconds()
	{
		return (int) (toMillis() / SECOND);
	}


	/**
	 * Set this duration to the given number of seconds.
	 */
	public void setSeconds(int seconds)
	{
		fromMillis(seconds * SECOND);
	}


	/**
	 * Add this duration to a time.
	 * 
	 * @param time
	 *            A time in milliseconds since the epoch.
	 * @return The time plus this duration.
	 */
	public long addTo(long time)
	{
		return time + toMillis();
	}


	/**
	 * Return this duration in the form of RFC 5545. Weeks with other parts are written as days.
	 */
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(sign < 0 ? "-P" : "P");
		if (weeks != 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0)
		{
			return b.append(weeks).append('W').toString();
		}
		int d = days + 7 * weeks;
		if (d != 0)
		{
			b.append(d).append('D');
		}
		if (hours != 0 || minutes != 0 || seconds != 0 || d == 0)
		{
			b.append('T');
			if (hours != 0)
			{
				b.append(hours).append('H');
			}
			if (minutes != 0 || hours != 0 && seconds != 0)
			{
				b.append(minutes).append('M');
			}
			if (seconds != 0 || hours == 0 && minutes == 0)
			{
				b.append(seconds).append('S');
			}
		}
		return b.toString();
	}
}
