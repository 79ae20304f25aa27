package org.dmfs.dav.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;


/**
 * A collection of DAV property values to be set on a resource, one value per element name. A <code>null</code> value stands for a property to
 * remove.
 */
public final class PropertyCollection implements PropertyChanges
{
	private final Map<QualifiedName, Encoding<?>> mKeys = new LinkedHashMap<QualifiedName, Encoding<?>>(8);
	private final Map<QualifiedName, Object> mValues = new HashMap<QualifiedName, Object>(8);


	/**
	 * Puts the value of a property. It replaces any value of a property with the same element name.
	 * 
	 * @param property
	 *            The {@link Encoding} of the property.
	 * @param value
	 *            The value, <code>null</code> to remove the property.
	 */
	public void put(Encoding<?> property, Object value)
	{
		mKeys.put(property.name, property);
		mValues.put(property.name, value);
	}


	/**
	 * Returns all properties and their values.
	 */
	public Map<Encoding<?>, Object> toMap()
	{
		Map<Encoding<?>, Object> result = new HashMap<Encoding<?>, Object>(mKeys.size() * 2);
		for (Map.Entry<QualifiedName, Encoding<?>> key : mKeys.entrySet())
		{
			result.put(key.getValue(), mValues.get(key.getKey()));
		}
		return result;
	}


	@SuppressWarnings("rawtypes")
	@Override
	public Iterable<Encoding> getRemovals()
	{
		List<Encoding> result = new ArrayList<Encoding>();
		for (Map.Entry<QualifiedName, Encoding<?>> key : mKeys.entrySet())
		{
			if (mValues.get(key.getKey()) == null)
			{
				result.add(key.getValue());
			}
		}
		return result;
	}


	@SuppressWarnings("rawtypes")
	@Override
	public Map<Encoding, Object> getUpdates()
	{
		Map<Encoding, Object> result = new HashMap<Encoding, Object>();
		for (Map.Entry<QualifiedName, Encoding<?>> key : mKeys.entrySet())
		{
			Object value = mValues.get(key.getKey());
			if (value != null)
			{
				result.put(key.getValue(), value);
			}
		}
		return result;
	}
}
