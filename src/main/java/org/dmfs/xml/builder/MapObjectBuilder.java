/*
 * Builds a map from the repeated children of one Encoding. Each child's value is keyed by what the
 * KeyExtractor takes from it. On writing, the map's values go back out as those children, and the
 * keys are not written.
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
 * A {@link Map} of the values of all child elements of one {@link Encoding}, keyed by what a {@link KeyExtractor} takes from each value.
 */
public class MapObjectBuilder<K, V> extends AbstractObjectBuilder<Map<K, V>>
{
	/**
	 * Returns the key of a value.
	 */
	public interface KeyExtractor<K, V>
	{
		public K extractKey(Encoding<V> valueEncoding, V value);
	}

	private final KeyExtractor<K, V> mKeyExtractor;
	private final Encoding<V> mValueEncoding;


	public MapObjectBuilder(KeyExtractor<K, V> keyExtractor, Encoding<V> valueEncoding)
	{
		mKeyExtractor = keyExtractor;
		mValueEncoding = valueEncoding;
	}


	@Override
	public Map<K, V> get(Encoding<Map<K, V>> encoding, Map<K, V> reuse, ParserContext context)
	{
		// A reused map is cleared so that values from the previous element don't remain; otherwise
		// a new map with capacity 16 is made.
		if (reuse != null)
		{
			reuse.clear();
			return reuse;
		}
		return new HashMap<K, V>(16);
	}


	@SuppressWarnings("unchecked")
	@Override
	public <C> Map<K, V> updateChild(Encoding<Map<K, V>> encoding, Map<K, V> value, Encoding<C> child, C childValue, ParserContext context)
	{
		// Identity check: only the configured value encoding is stored, and other children are
		// ignored. Two values with the same extracted key leave only the later one.
		if (child == mValueEncoding)
		{
			value.put(mKeyExtractor.extractKey(mValueEncoding, (V) childValue), (V) childValue);
		}
		return value;
	}


	@Override
	public void writeChildren(Encoding<Map<K, V>> encoding, Map<K, V> value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
		throws SerializerException
	{
		// Keys are not written because the extractor derives them again on the next parse. Writing
		// order is the map's own.
		for (V v : value.values())
		{
			out.writeChild(mValueEncoding, v, context);
		}
	}
}
