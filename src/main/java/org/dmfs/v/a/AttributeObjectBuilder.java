/*
 * Builds a String from one attribute of an element when parsing, and writes that string back as
 * the same attribute when serializing.
 */
package org.dmfs.v.a;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * The value of one attribute of an element, e.g. the name of <code>&lt;domain name="example.com"/&gt;</code>.
 */
public class AttributeObjectBuilder extends AbstractObjectBuilder<String>
{
	private final QualifiedName mAttribute;


	public AttributeObjectBuilder(QualifiedName attribute)
	{
		mAttribute = attribute;
	}


	@Override
	public String updateAttribute(Encoding<String> encoding, String value, QualifiedName attribute, String text, ParserContext context)
	{
		// Attribute names are compared by identity, so the parser must hand over the same
		// QualifiedName instance; any other attribute leaves the value unchanged.
		return attribute == mAttribute ? text : value;
	}


	@Override
	public void writeAttributes(Encoding<String> encoding, String value, XmlObjectSerializer.AttributeWriter out, SerializerContext context)
		throws SerializerException
	{
		out.writeAttribute(mAttribute, value, context);
	}
}
