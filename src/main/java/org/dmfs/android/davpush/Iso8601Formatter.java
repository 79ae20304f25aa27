package org.dmfs.android.davpush;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper to format dates in ISO 8601.
 *
 *
 */
public class Iso8601Formatter
{
	/**
	 * Locale.US keeps ASCII digits. This one instance is shared by every call to format.
	 */
	private final static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	static
	{
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Format the given epoch in UTC and replace "+0000" by "Z".
	 *
	 * @param pValue
	 *            The epoch to format in ms.
	 * @return The formatted date in ISO 8601 format.
	 */
	public static String format(long pValue)
	{
		// In UTC the pattern letter Z prints "+0000", which is replaced, e.g. 0 becomes
		// "1970-01-01T00:00:00Z".
		synchronized (formatter)
		{
			return formatter.format(new Date(pValue)).replace("+0000", "Z");
		}
	}
}
