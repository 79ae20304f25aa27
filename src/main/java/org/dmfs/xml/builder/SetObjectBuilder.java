package org.dmfs.xml.builder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * A {@link Set} of the values of child elements: either of all children of one {@link Encoding} or of all children of any name, built by one
 * {@link ObjectBuilder}. Only the first form writes its values.
 */
public class SetObjectBuilder<T> extends AbstractObjectBuilder<Set<T>>
{
	private final Encoding<T> mElement;
	private final ObjectBuilder<T> mBuilder;
	private final Map<QualifiedName, Encoding<T>> mChildren;


	public SetObjectBuilder(Encoding<T> element)
	{
		mElement = element;
		mBuilder = null;
		mChildren = null;
	}


	/**
	 * @param builder
	 *            The {@link ObjectBuilder} of every child element.
	 */
	public SetObjectBuilder(ObjectBuilder<T> builder)
	{
		mElement = null;
		mBuilder = builder;
		mChildren = new ConcurrentHashMap<QualifiedName, Encoding<T>>(8);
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


	@Override
	public Encoding<?> childEncoding(Encoding<Set<T>> encoding, QualifiedName child)
	{
		if (mBuilder == null)
		{
			return null;
		}
		Encoding<T> result = mChildren.get(child);
		if (result == null)
		{
			result = Encoding.unregistered(child, mBuilder);
			mChildren.put(child, result);
		}
		return result;
	}


	@SuppressWarnings("unchecked")
	@Override
	public <V> Set<T> updateChild(Encoding<Set<T>> encoding, Set<T> value, Encoding<V> child, V childValue, ParserContext context)
	{
		if (child == mElement || mBuilder != null)
		{
			value.add((T) childValue);
		}
		return value;
	}


	@Override
	public void writeChildren(Encoding<Set<T>> encoding, Set<T> value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
		throws SerializerException
	{
		if (mElement != null)
		{
			for (T v : value)
			{
				out.writeChild(mElement, v, context);
			}
		}
	}
}
