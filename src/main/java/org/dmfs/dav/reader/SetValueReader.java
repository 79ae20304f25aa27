package org.dmfs.dav.reader;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.parser.ParserContext;


/**
 * Reads an element whose value is the union of the sets of its children of the given set-valued {@link Encoding}.
 * 
 * @param <T>
 *            The type of the set elements.
 */
public class SetValueReader<T> extends AbstractObjectBuilder<Set<T>>
{
	private final Encoding<Set<T>> mChild;


	public SetValueReader(Encoding<Set<T>> child)
	{
		mChild = child;
	}


	@Override
	public Set<T> get(Encoding<Set<T>> encoding, Set<T> reuse, ParserContext context)
	{
		if (reuse != null)
		{
			reuse.clear();
			return reuse;
		}
		return new HashSet<T>();
	}


	@SuppressWarnings("unchecked")
	@Override
	public <V> Set<T> updateChild(Encoding<Set<T>> encoding, Set<T> value, Encoding<V> child, V childValue, ParserContext context)
	{
		if (child == mChild && childValue != null)
		{
			value.addAll((Set<T>) childValue);
		}
		return value;
	}
}
