package org.dmfs.mimedir.icalendar;

import java.util.TimeZone;


/**
 * Maps time zone ids to the ids known to the system.
 */
public final class TimeZoneMapper
{
	private TimeZoneMapper()
	{
	}


	/**
	 * Return the system's id of the given time zone id, matched ignoring case, or the id itself if the system doesn't know it.
	 * 
	 * @param tzid
	 *            A time zone id, may be <code>null</code>.
	 * @return The mapped id, <code>null</code> if tzid is <code>null</code>.
	 */
	public static String mapTimeZone(String tzid)
	{
		if (tzid == null)
		{
			return null;
		}
		for (String id : TimeZone.getAvailableIDs())
		{
			if (id.equalsIgnoreCase(tzid.trim()))
			{
				return id;
			}
		}
		return tzid;
	}
}
