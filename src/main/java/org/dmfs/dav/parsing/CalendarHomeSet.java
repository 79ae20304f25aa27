package org.dmfs.dav.parsing;

/**
 * The CalDAV calendar-home-set of a principal: the collections that hold its calendars.
 */
public class CalendarHomeSet extends HrefListProperty
{
	static
	{
		DavProperty.register(descriptor(), "urn:ietf:params:xml:ns:caldav", CalendarHomeSet.class);
	}


	public CalendarHomeSet(String localName, String namespace)
	{
		super(localName, namespace);
		// the super constructor registered the generic class
		DavProperty.register(localName, namespace, CalendarHomeSet.class);
	}


	/**
	 * Returns the element name of this property.
	 */
	public static String descriptor()
	{
		return "calendar-home-set";
	}


	/**
	 * Returns the hrefs of this property.
	 */
	public Iterable<String> hrefs()
	{
		return getHrefs();
	}
}
