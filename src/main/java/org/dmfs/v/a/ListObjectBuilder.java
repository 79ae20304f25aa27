/*
 * Parses an element's children into a List, appending each child of the configured Encoding, and
 * serializes the list back as one such child per entry.
 */
package org.dmfs.v.a;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * A {@link List} of the values of all child elements of one {@link Encoding}, in document order.
 */
public class ListObjectBuilder<T> extends AbstractObjectBuilder<List<T>>
{
	private final Encoding<T> mElement;


	public ListObjectBuilder(Encoding<T> element)
	{
		mElement = element;
	}


	@Override
	public List<T> get(Encoding<List<T>> encoding, List<T> reuse, ParserContext context)
	{
		// A reused list is emptied and returned so earlier entries don't leak in; otherwise a new
		// list is made.
		if (reuse != null)
		{
			reuse.clear();
			return reuse;
		}
		return new ArrayList<T>(8);
	}


	@SuppressWarnings("unchecked")
	@Override
	public <V> List<T> updateChild(Encoding<List<T>> encoding, List<T> value, Encoding<V> child, V childValue, ParserContext context)
	{
		// Encodings are compared by identity; children of any other encoding are skipped and leave
		// the list unchanged.
		if (child == mElement)
		{
			value.add((T) childValue);
		}
		return value;
	}


	@Override
	public void writeChildren(Encoding<List<T>> encoding, List<T> value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
		throws SerializerException
	{
		for (T v : value)
		{
			out.writeChild(mElement, v, context);
		}
	}
}
