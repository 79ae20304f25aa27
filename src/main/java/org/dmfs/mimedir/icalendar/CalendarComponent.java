package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.EntityDefinition;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;


/**
 * Base class of the iCalendar components. It knows which class wraps which property and writes the BEGIN and END lines.
 */
public abstract class CalendarComponent extends Component
{
	/**
	 * The properties that are not plain text, by name.
	 */
	private final static Map<String, Class<? extends VCalendarEntity>> ENTITIES = new HashMap<String, Class<? extends VCalendarEntity>>();

	static
	{
		for (String name : new String[] { "DTSTART", "DTEND", "DUE", "COMPLETED", "CREATED", "LAST-MODIFIED", "DTSTAMP", "RECURRENCE-ID" })
		{
			ENTITIES.put(name, DateTimeEntity.class);
		}
		ENTITIES.put("RDATE", DateTimeListEntity.class);
		ENTITIES.put("EXDATE", DateTimeListEntity.class);
		ENTITIES.put("RRULE", UnescapedTextEntity.class);
		ENTITIES.put("EXRULE", UnescapedTextEntity.class);
	}


	public CalendarComponent(Integer flags)
	{
		super(flags);
	}


	public CalendarComponent(EntityDefinition def, Integer flags) throws IOException
	{
		super(def, flags);
	}


	/**
	 * Return the name of this component, like "VEVENT".
	 */
	abstract String getName();


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name)
	{
		Class<? extends VCalendarEntity> entityClass = ENTITIES.get(name.toUpperCase());
		return entityClass == null ? TextEntity.class : entityClass;
	}


	@Override
	protected PropertyWrapper createEntityFromLine(ContentProperty cp) throws EntityNotFoundException
	{
		try
		{
			return getEntityClass(cp.getName()).getConstructor(ContentProperty.class).newInstance(cp);
		}
		catch (ReflectiveOperationException e)
		{
			throw (EntityNotFoundException) new EntityNotFoundException("could not instantiate \"" + cp.getName() + "\"").initCause(e);
		}
	}


	private static VCalendarEntity createProperty(String group, String name, Class<?> valueClass, Object value) throws EntityNotFoundException
	{
		Class<? extends VCalendarEntity> entityClass = ENTITIES.get(name.toUpperCase());
		try
		{
			return (entityClass == null ? TextEntity.class : entityClass).getConstructor(String.class, String.class, valueClass).newInstance(group, name,
				value);
		}
		catch (ReflectiveOperationException e)
		{
			throw (EntityNotFoundException) new EntityNotFoundException("can not create \"" + name + "\" from " + valueClass.getSimpleName()).initCause(e);
		}
	}


	/**
	 * Create a property with a text value.
	 * 
	 * @throws EntityNotFoundException
	 *             if the property doesn't take a text.
	 */
	public static VCalendarEntity createProperty(String group, String name, String value) throws EntityNotFoundException
	{
		return createProperty(group, name, String.class, value);
	}


	/**
	 * Create a property with a date or time value.
	 * 
	 * @throws EntityNotFoundException
	 *             if the property doesn't take a time.
	 */
	public static VCalendarEntity createProperty(String group, String name, Time value) throws EntityNotFoundException
	{
		return createProperty(group, name, Time.class, value);
	}


	/**
	 * Create a property with a list of dates or times.
	 * 
	 * @throws EntityNotFoundException
	 *             if the property doesn't take a list of times.
	 */
	public static VCalendarEntity createProperty(String group, String name, List<Time> value) throws EntityNotFoundException
	{
		return createProperty(group, name, List.class, value);
	}


	@Override
	public ArrayList<String> toLines(ArrayList<String> r)
	{
		r.add("BEGIN:" + getName());
		super.toLines(r);
		r.add("END:" + getName());
		return r;
	}


	@Override
	public void writeTo(FoldingWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:" + getName());
		super.writeTo(writer);
		writer.writeLine("END:" + getName());
	}


	@Override
	public String getContentType()
	{
		return "text/calendar; charset=utf-8";
	}
}
