package org.dmfs.xml.builder;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * An {@link ObjectBuilder} that ignores all input and writes nothing. Subclasses override the steps they need.
 */
public abstract class AbstractObjectBuilder<T> implements ObjectBuilder<T>
{

	@Override
	public T get(Encoding<T> encoding, T reuse, ParserContext context) throws ParserException
	{
		return reuse;
	}


	@Override
	public T updateAttribute(Encoding<T> encoding, T value, QualifiedName attribute, String text, ParserContext context) throws ParserException
	{
		return value;
	}


	@Override
	public <V> T updateChild(Encoding<T> encoding, T value, Encoding<V> child, V childValue, ParserContext context) throws ParserException
	{
		return value;
	}


	@Override
	public T update(Encoding<T> encoding, T value, String text, ParserContext context) throws ParserException
	{
		return value;
	}


	@Override
	public T finish(Encoding<T> encoding, T value, ParserContext context) throws ParserException
	{
		return value;
	}


	@Override
	public void writeAttributes(Encoding<T> encoding, T value, XmlObjectSerializer.AttributeWriter out, SerializerContext context)
		throws SerializerException
	{
	}


	@Override
	public void writeChildren(Encoding<T> encoding, T value, XmlObjectSerializer.ChildWriter out, SerializerContext context) throws SerializerException
	{
	}
}
