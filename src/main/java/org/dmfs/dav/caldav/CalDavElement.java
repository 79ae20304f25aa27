/*
 * Base for XML elements in the CalDAV namespace; subclasses supply only the local name.
 */
package org.dmfs.dav.caldav;

import org.dmfs.xml.XmlElement;

abstract public class CalDavElement extends XmlElement
{
	public CalDavElement(String name)
	{
		super("urn:ietf:params:xml:ns:caldav", name);
	}
}
