/*
 * Parses an element's text as a decimal Integer and writes it back as text.
 */
package org.dmfs.xml.builder;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * The text of an element as an {@link Integer}.
 */
public final class IntegerObjectBuilder extends AbstractObjectBuilder<Integer>
{
	public final static IntegerObjectBuilder INSTANCE = new IntegerObjectBuilder();


	@Override
	public Integer update(Encoding<Integer> encoding, Integer value, String text, ParserContext context) throws ParserException
	{
		try
		{
			// Surrounding whitespace is trimmed first, so " 42 " gives 42. Empty text or a value
			// outside the int range fails.
			return Integer.valueOf(text.trim());
		}
		catch (NumberFormatException e)
		{
			// The NumberFormatException is kept as the cause, and the message names the element's
			// encoding.
			throw new ParserException("invalid integer in " + encoding, e);
		}
	}


	@Override
	public void writeChildren(Encoding<Integer> encoding, Integer value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
		throws SerializerException
	{
		out.writeText(value.toString(), context);
	}
}
