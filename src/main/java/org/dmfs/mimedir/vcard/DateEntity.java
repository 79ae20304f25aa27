package org.dmfs.mimedir.vcard;

import java.text.ParseException;
import java.util.Date;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.values.ValueException;

/**
 * Class for a DateEntity. Entity-class for ENTITIES that only contain a date
 * like: BDAY, ANNIVERSARY
 * 
 */
public class DateEntity extends VCardEntity
{
	/* ----------------------------------------------- constructor ------ */
	/**
	 * create a DATE entity from a ContentProperty.
	 * 
	 * @param p
	 * @param type
	 */
	public DateEntity(ContentProperty p, EntityType type)
	{
		super(p, type);
	}

	/**
	 * create a DATE entity from two strings and a Date.
	 * 
	 * @param group
	 * @param name
	 * @param d
	 */
	public DateEntity(String group, String name, EntityType type, Date d)
	{
		super(new ContentProperty(group, name), type);
		// The date is stored as the text produced by DateFormatter, and getDate reads it back with
		// DateFormatter.parse, so both sides must keep to the same format.
		mProperty.setValue(DateFormatter.format(d));
	}

	/* ----------------------------------------------- public methods --- */

	/**
	 * set date.
	 * 
	 * @param d
	 *            the date
	 */
	public void setDate(Date d)
	{
		// Replaces the whole value; nothing else on the property is changed.
		mProperty.setValue(DateFormatter.format(d));
	}

	/**
	 * get date.
	 * 
	 * @return the date
	 * @throws PropertyException
	 * @throws ParseException
	 * @throws ValueException 
	 */
	public Date getDate() throws ParseException, PropertyException, ValueException
	{
		// Parses the decoded value, so any transfer encoding has to be removed before the date
		// text is read.
		return DateFormatter.parse(mProperty.getDecodedValue());
	}
}
