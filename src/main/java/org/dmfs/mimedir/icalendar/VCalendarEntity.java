package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.ParameterException;


/**
 * Base class of the iCalendar properties.
 */
public class VCalendarEntity extends PropertyWrapper
{

	public VCalendarEntity(ContentProperty property)
	{
		super(property);
	}


	/**
	 * Set or replace a parameter.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The new value.
	 * @throws ParameterException
	 *             if the parameter may not be changed (like "ENCODING").
	 */
	public void setParameter(String name, String value) throws ParameterException
	{
		mProperty.setParameter(name, value);
	}


	/**
	 * Return the (first) value of a parameter or <code>null</code> if it's not set.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @throws ParameterException
	 *             if the parameter can not be read.
	 */
	public String getParameter(String name) throws ParameterException
	{
		return mProperty.getParameterValue(name);
	}
}
