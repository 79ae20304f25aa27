package org.dmfs.mimedir.vcard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


/**
 * Formats and parses the dates of vCard properties like BDAY. Dates are written as "yyyy-MM-dd" and read in that form, in the basic form "yyyyMMdd" and
 * with a time part, which is ignored. Dates are in UTC.
 */
public final class DateFormatter
{
	private DateFormatter()
	{
	}


	private static SimpleDateFormat formatter(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}


	/**
	 * Format a date as "yyyy-MM-dd".
	 */
	public static String format(Date date)
	{
		return formatter("yyyy-MM-dd").format(date);
	}


	private static String normalize(String value)
	{
		String date = value.trim();
		int t = date.indexOf('T');
		return (t >= 0 ? date.substring(0, t) : date).replace("-", "");
	}


	/**
	 * Parse a date in the form "yyyy-MM-dd" or "yyyyMMdd", a time part is ignored.
	 * 
	 * @throws ParseException
	 *             if the value is no date.
	 */
	public static Date parse(String value) throws ParseException
	{
		String date = normalize(value);
		if (date.length() != 8)
		{
			throw new ParseException("invalid date \"" + value + "\"", 0);
		}
		return formatter("yyyyMMdd").parse(date);
	}
}
