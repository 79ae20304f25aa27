package org.dmfs.dav.properties;

import org.dmfs.xml.Encoding;


/**
 * A set of DAV properties and their values.
 */
public interface PropertySet
{
	/**
	 * Returns the value of the given property, <code>null</code> if the set doesn't contain it.
	 */
	<T> T get(Encoding<T> property);
}
