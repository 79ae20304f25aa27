package org.dmfs.xml.builder;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * A {@link Set} of the values of all child elements of one {@link Encoding}.
 */
public class SetObjectBuilder<T> extends AbstractObjectBuilder<Set<T>>
{
	private final Encoding<T> mElement;


	public SetObjectBuilder(Encoding<T> element)
	{
		mElement = element;
	}


	@Override
	public Set<T> get(Encoding<Set<T>> encoding, Set<T> reuse, ParserContext context)
	{
		if (reuse != null)
		{
			reuse.clear();
			return reuse;
		}
		return new HashSet<T>(16);
	}


	@SuppressWarnings("unchecked")
	@Override
	public <V> Set<T> updateChild(Encoding<Set<T>> encoding, Set<T> value, Encoding<V> child, V childValue, ParserContext context)
	{
		if (child == mElement)
		{
			value.add((T) childValue);
		}
		return value;
	}


	@Override
	public void writeChildren(Encoding<Set<T>> encoding, Set<T> value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
		throws SerializerException
	{
		for (T v : value)
		{
			out.writeChild(mElement, v, context);
		}
	}
}
