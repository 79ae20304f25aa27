/*
 * Collects the values of child elements into a map keyed by their Encoding and writes each entry
 * back as a child element. The parser decides which children reach updateChild: only those whose
 * encoding has a builder. Unregistered names are skipped, since childEncoding keeps its null
 * default.
 */
package org.dmfs.xml.builder;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;


/**
 * A {@link Map} of the values of all known child elements by their {@link Encoding}s.
 */
public class ElementMapObjectBuilder extends AbstractObjectBuilder<Map<Encoding<?>, Object>>
{
	private final int mCapacity;


	/**
	 * @param capacity
	 *            The initial capacity of new maps.
	 */
	public ElementMapObjectBuilder(int capacity)
	{
		mCapacity = capacity;
	}


	@Override
	public Map<Encoding<?>, Object> get(Encoding<Map<Encoding<?>, Object>> encoding, Map<Encoding<?>, Object> reuse, ParserContext context)
	{
		// A reused map is cleared so that entries from the previous element don't carry over into
		// this one.
		if (reuse != null)
		{
			reuse.clear();
			return reuse;
		}
		return new HashMap<Encoding<?>, Object>(mCapacity);
	}


	@Override
	public <V> Map<Encoding<?>, Object> updateChild(Encoding<Map<Encoding<?>, Object>> encoding, Map<Encoding<?>, Object> value, Encoding<V> child,
		V childValue, ParserContext context)
	{
		// A repeated child element overwrites the earlier value under the same Encoding, so only
		// the last one is kept.
		value.put(child, childValue);
		return value;
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void writeChildren(Encoding<Map<Encoding<?>, Object>> encoding, Map<Encoding<?>, Object> value, XmlObjectSerializer.ChildWriter out,
		SerializerContext context) throws SerializerException
	{
		for (Map.Entry<Encoding<?>, Object> entry : value.entrySet())
		{
			// The raw cast lets the wildcard-keyed Encoding take an Object value. Writing order
			// follows the HashMap, not the parsed order.
			out.writeChild((Encoding) entry.getKey(), entry.getValue(), context);
		}
	}
}
