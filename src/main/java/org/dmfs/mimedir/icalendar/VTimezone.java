package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import org.dmfs.mimedir.EntityDefinition;


/**
 * The definition of a time zone in an iCalendar.
 */
public class VTimezone extends CalendarComponent
{

	public VTimezone(Integer flags)
	{
		super(flags);
	}


	public VTimezone(EntityDefinition def, Integer flags) throws IOException
	{
		super(def, flags);
	}


	@Override
	String getName()
	{
		return "VTIMEZONE";
	}
}
