/*
 * Holds a shared, stateless builder that reads an element's text as a Boolean when parsing and
 * writes the value back as text when serializing.
 */
package org.dmfs.android.authorityservices.utils;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * {@link ObjectBuilder}s of the authority service settings.
 */
public final class Builders
{
	/**
	 * The text of an element as a {@link Boolean}, "true" or "false".
	 */
	public final static ObjectBuilder<Boolean> BOOLEAN = new AbstractObjectBuilder<Boolean>()
	{
		@Override
		public Boolean update(Encoding<Boolean> encoding, Boolean value, String text, ParserContext context)
		{
			// Whitespace is trimmed first; any text other than "true", ignoring case, gives false
			// rather than an error.
			return Boolean.valueOf(text.trim());
		}


		@Override
		public void writeChildren(Encoding<Boolean> encoding, Boolean value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
			throws SerializerException
		{
			// Writes "true" or "false", which update reads back to the same value.
			out.writeText(value.toString(), context);
		}
	};


	private Builders()
	{
	}
}
