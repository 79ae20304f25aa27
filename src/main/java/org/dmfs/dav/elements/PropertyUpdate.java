package org.dmfs.dav.elements;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.dmfs.xml.Encoding;


/**
 * The body of a PROPPATCH: properties to set and properties to remove.
 */
public class PropertyUpdate
{
	final Map<Encoding<?>, Object> updates = new LinkedHashMap<Encoding<?>, Object>();
	final Set<Encoding<?>> removals = new LinkedHashSet<Encoding<?>>();


	/**
	 * Removes the given property.
	 */
	public void add(Encoding<?> property)
	{
		updates.remove(property);
		removals.add(property);
	}


	/**
	 * Sets the given property to the given value.
	 */
	public <T> void set(Encoding<T> property, T value)
	{
		removals.remove(property);
		updates.put(property, value);
	}
}
