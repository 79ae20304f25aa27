package org.dmfs.p;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;


/**
 * A point in time with the time zone its fields are given in.
 */
public final class a_2
{
	/**
	 * The UTC time zone.
	 */
	public final static TimeZone b = TimeZone.getTimeZone("UTC");

	private final static String FORMAT = "yyyyMMdd'T'HHmmss'Z'";

	private final TimeZone mTimeZone;
	private final long mTimestamp;


	/**
	 * The point in time of the given milliseconds since the epoch, in UTC.
	 */
	public a_2(long timestamp)
	{
		this(b, timestamp);
	}


	/**
	 * The point in time of the given fields in the given time zone.
	 * 
	 * @param month
	 *            The month, 0 for January.
	 */
	public a_2(TimeZone timeZone, int year, int month, int day, int hours, int minutes, int seconds)
	{
		this(timeZone, fields(timeZone, year, month, day, hours, minutes, seconds));
	}


	private a_2(TimeZone timeZone, long timestamp)
	{
		mTimeZone = timeZone;
		mTimestamp = timestamp;
	}


	/**
	 * Returns the current time in UTC.
	 */
	public static a_2 a()
	{
		return new a_2(System.currentTimeMillis());
	}


	/**
	 * Parses a UTC time in the form {@link #toString()} returns, like <code>20170102T030405Z</code>.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value has another form.
	 */
	public static a_2 a(String value)
	{
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.ENGLISH);
		format.setTimeZone(b);
		try
		{
			return new a_2(format.parse(value).getTime());
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("invalid date-time " + value, e);
		}
	}


	/**
	 * Returns this time plus the given duration.
	 */
	public a_2 a(b_2 duration)
	{
		return new a_2(mTimeZone, mTimestamp + duration.millis());
	}


	/**
	 * Returns whether this time is after the given one.
	 */
	public boolean a(a_2 other)
	{
		return mTimestamp > other.mTimestamp;
	}


	/**
	 * Returns whether this time is before the given one.
	 */
	public boolean b(a_2 other)
	{
		return mTimestamp < other.mTimestamp;
	}


	/**
	 * Returns the milliseconds since the epoch.
	 */
	public long e()
	{
		return mTimestamp;
	}


	/**
	 * Returns the year.
	 */
	public int j()
	{
		return field(Calendar.YEAR);
	}


	/**
	 * Returns the month, 0 for January.
	 */
	public int k()
	{
		return field(Calendar.MONTH);
	}


	/**
	 * Returns the day of the month.
	 */
	public int l()
	{
		return field(Calendar.DAY_OF_MONTH);
	}


	/**
	 * Returns the hour of the day.
	 */
	public int m()
	{
		return field(Calendar.HOUR_OF_DAY);
	}


	/**
	 * Returns the minutes.
	 */
	public int n()
	{
		return field(Calendar.MINUTE);
	}


	/**
	 * Returns the seconds.
	 */
	public int o()
	{
		return field(Calendar.SECOND);
	}


	/**
	 * Returns this time in UTC in the form {@link #a(String)} parses.
	 */
	@Override
	public String toString()
	{
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.ENGLISH);
		format.setTimeZone(b);
		return format.format(mTimestamp);
	}


	private int field(int field)
	{
		Calendar calendar = Calendar.getInstance(mTimeZone, Locale.ENGLISH);
		calendar.setTimeInMillis(mTimestamp);
		return calendar.get(field);
	}


	private static long fields(TimeZone timeZone, int year, int month, int day, int hours, int minutes, int seconds)
	{
		Calendar calendar = Calendar.getInstance(timeZone, Locale.ENGLISH);
		calendar.clear();
		calendar.set(year, month, day, hours, minutes, seconds);
		return calendar.getTimeInMillis();
	}
}
