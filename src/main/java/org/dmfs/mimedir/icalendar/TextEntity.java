package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.values.ValueException;


/**
 * An iCalendar property with a text value. Backslashes, semicolons, commas and line breaks are escaped in the content line.
 */
public class TextEntity extends VCalendarEntity
{

	public TextEntity(ContentProperty property)
	{
		super(property);
	}


	/**
	 * Create a text property.
	 */
	public TextEntity(String group, String name, String value)
	{
		super(new ContentProperty(group, name));
		mProperty.setValue(encode(value));
	}


	/**
	 * Return the value as written in the content line.
	 */
	String encode(String value)
	{
		return CertificateCodec.escape(value, '\\', new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n");
	}


	/**
	 * Return the text of this property.
	 * 
	 * @throws PropertyException
	 *             if the value can not be decoded.
	 * @throws ValueException
	 *             if the value can not be decoded.
	 */
	public String getValue() throws PropertyException, ValueException
	{
		return CertificateCodec.unescape(decodeLineBreaks(mProperty.getDecodedValue()), "\\");
	}


	/**
	 * Replace escaped line breaks by line breaks, leaving all other escape sequences untouched.
	 */
	private static String decodeLineBreaks(String value)
	{
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
			{
				char next = value.charAt(++i);
				if (next == 'n' || next == 'N')
				{
					result.append('\n');
				}
				else
				{
					result.append(c).append(next);
				}
			}
			else
			{
				result.append(c);
			}
		}
		return result.toString();
	}
}
