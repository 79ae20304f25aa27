package org.dmfs.dav.properties;

import java.util.Map;

import org.dmfs.xml.Encoding;


/**
 * Changes to the properties of a resource, as sent by a PROPPATCH.
 */
public interface PropertyChanges
{
	/**
	 * Returns the properties to remove, <code>null</code> if there are none.
	 */
	public Iterable<Encoding> getRemovals();


	/**
	 * Returns the properties to set with their new values, <code>null</code> if there are none.
	 */
	public Map<Encoding, Object> getUpdates();
}
