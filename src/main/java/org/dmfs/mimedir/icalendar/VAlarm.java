package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import org.dmfs.mimedir.EntityDefinition;


/**
 * An alarm of an event or a task.
 */
public class VAlarm extends CalendarComponent
{

	public VAlarm(Integer flags)
	{
		super(flags);
	}


	public VAlarm(EntityDefinition def, Integer flags) throws IOException
	{
		super(def, flags);
	}


	@Override
	String getName()
	{
		return "VALARM";
	}
}
