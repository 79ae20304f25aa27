/*
 * Parsing, property typing and output come from CalendarComponent; getName supplies the word
 * written in the BEGIN and END lines.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import org.dmfs.mimedir.EntityDefinition;


/**
 * An iCalendar event.
 */
public class VEvent extends CalendarComponent
{

	public VEvent(Integer flags)
	{
		super(flags);
	}


	public VEvent(EntityDefinition def, Integer flags) throws IOException
	{
		super(def, flags);
	}


	@Override
	String getName()
	{
		return "VEVENT";
	}
}
