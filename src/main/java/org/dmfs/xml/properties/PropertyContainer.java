package org.dmfs.xml.properties;

import java.util.Set;

import org.dmfs.xml.Encoding;


/**
 * An object that holds values by their {@link Encoding}s.
 */
public interface PropertyContainer
{
	/**
	 * Returns the {@link Encoding}s of the values held.
	 */
	public Set<Encoding<?>> getKeys();
}
