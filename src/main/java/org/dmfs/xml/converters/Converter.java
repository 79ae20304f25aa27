package org.dmfs.xml.converters;

import org.dmfs.xml.parser.ParserException;


/**
 * Converts the text of an element to a value and back.
 */
public interface Converter<T>
{
	public T decode(String text) throws ParserException;


	public String encode(T value);
}
