/*
 * Carries property values such as RRULE verbatim, overriding the escaping TextEntity applies when
 * writing and reading.
 */
package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.values.ValueException;


/**
 * An iCalendar property whose value is not escaped, like RRULE.
 */
public class UnescapedTextEntity extends TextEntity
{

	public UnescapedTextEntity(ContentProperty property)
	{
		super(property);
	}


	public UnescapedTextEntity(String group, String name, String value)
	{
		super(group, name, value);
	}


	@Override
	String encode(String value)
	{
		// The TextEntity constructor calls encode, so commas and semicolons in a rule stay
		// unescaped.
		return value;
	}


	@Override
	public String getValue() throws PropertyException, ValueException
	{
		return mProperty.getDecodedValue();
	}
}
