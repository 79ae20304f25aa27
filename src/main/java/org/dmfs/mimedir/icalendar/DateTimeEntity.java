package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.exceptions.ParameterException;


/**
 * An iCalendar property with a DATE or DATE-TIME value (like DTSTART). A time in a zone other than UTC gets a TZID parameter, a date the parameter
 * VALUE=DATE.
 */
public class DateTimeEntity extends VCalendarEntity
{

	public DateTimeEntity(ContentProperty property)
	{
		super(property);
	}


	public DateTimeEntity(String group, String name, Time time)
	{
		super(new ContentProperty(group, name));
		mProperty.setValue(time.format2445());
		try
		{
			if (time.allDay)
			{
				mProperty.setParameter("VALUE", "DATE");
			}
			else if (!Time.TIMEZONE_UTC.equals(time.timezone))
			{
				mProperty.setParameter("TZID", time.timezone);
			}
		}
		catch (ParameterException e)
		{
			// VALUE and TZID are not protected
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Return the value of this property. A time without TZID and without "Z" (a floating time) is read in UTC.
	 */
	public Time getValue()
	{
		return DateTimeListEntity.parseTime(mProperty.getValue().trim(), mProperty.getParameterValue("TZID"));
	}
}
