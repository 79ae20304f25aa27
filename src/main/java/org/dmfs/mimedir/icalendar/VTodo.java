/*
 * A task whose parsing and output come from CalendarComponent; getName gives the word in its BEGIN
 * and END lines.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import org.dmfs.mimedir.EntityDefinition;


/**
 * An iCalendar task.
 */
public class VTodo extends CalendarComponent
{

	public VTodo(Integer flags)
	{
		super(flags);
	}


	public VTodo(EntityDefinition def, Integer flags) throws IOException
	{
		super(def, flags);
	}


	@Override
	String getName()
	{
		return "VTODO";
	}
}
