/*
 * Takes an element's text as a String and writes it back as text.
 */
package org.dmfs.xml.builder;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * The text of an element as a String.
 */
public final class StringObjectBuilder extends AbstractObjectBuilder<String>
{
	public final static StringObjectBuilder INSTANCE = new StringObjectBuilder();


	@Override
	public String get(Encoding<String> encoding, String reuse, ParserContext context)
	{
		// Starts from the empty string and ignores any reuse object. An element whose text never
		// reaches update, such as one with only children and blank text, still yields "" rather
		// than null.
		return "";
	}


	@Override
	public String update(Encoding<String> encoding, String value, String text, ParserContext context)
	{
		// The text is kept untrimmed, whitespace included.
		return text;
	}


	@Override
	public void writeChildren(Encoding<String> encoding, String value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
		throws SerializerException
	{
		out.writeText(value, context);
	}
}
