/*
 * Takes the value of one chosen child element as the parent's own value and writes it back as that
 * single child.
 */
package org.dmfs.xml.builder;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * The value of one child element of the given {@link Encoding}, e.g. the href inside an element.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class ChildObjectBuilder extends AbstractObjectBuilder
{
	private final Encoding mChild;


	public ChildObjectBuilder(Encoding<?> child)
	{
		mChild = child;
	}


	@Override
	public Object updateChild(Encoding encoding, Object value, Encoding child, Object childValue, ParserContext context)
	{
		// Encodings are compared by identity. Values of any other child are dropped and the
		// current value is kept. If the chosen child repeats, the last one wins.
		return child == mChild ? childValue : value;
	}


	@Override
	public void writeChildren(Encoding encoding, Object value, XmlObjectSerializer.ChildWriter out, SerializerContext context) throws SerializerException
	{
		out.writeChild(mChild, value, context);
	}
}
