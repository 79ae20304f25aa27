package org.dmfs.mimedir.icalendar;

import java.io.IOException;

import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.EntityDefinition;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;


/**
 * An iCalendar object (VCALENDAR) with the entity tag of the resource it was loaded from.
 */
public class VCalendar extends CalendarComponent
{
	private String mEtag;


	/**
	 * Register the iCalendar components, so they can be read and created by name.
	 */
	public static void initialize()
	{
		ComponentRegistry.register("VCALENDAR", VCalendar.class);
		ComponentRegistry.register("VEVENT", VEvent.class);
		ComponentRegistry.register("VTODO", VTodo.class);
		ComponentRegistry.register("VALARM", VAlarm.class);
		ComponentRegistry.register("VTIMEZONE", VTimezone.class);
	}


	/**
	 * Create an empty calendar with VERSION and PRODID.
	 */
	public VCalendar(Integer flags) throws EntityNotFoundException
	{
		super(flags);
		addProperty(createProperty("", "VERSION", "2.0"));
		addProperty(createProperty("", "PRODID", "-//dmfs.org//mimedir.icalendar//EN"));
	}


	public VCalendar(EntityDefinition def, Integer flags) throws IOException
	{
		super(def, flags);
	}


	@Override
	String getName()
	{
		return "VCALENDAR";
	}


	/**
	 * Return the entity tag of the resource this calendar was loaded from.
	 */
	public String getEtag()
	{
		return mEtag;
	}


	public void setEtag(String etag)
	{
		mEtag = etag;
	}
}
