package org.dmfs.dav.parsing;

/**
 * The principals whose calendars a principal may read as a proxy (calendarserver extension).
 */
public class CalendarProxyReadFor extends HrefListProperty
{
	static
	{
		DavProperty.register(descriptor(), "http://calendarserver.org/ns/", CalendarProxyReadFor.class);
	}


	public CalendarProxyReadFor(String localName, String namespace)
	{
		super(localName, namespace);
		// the super constructor registered the generic class
		DavProperty.register(localName, namespace, CalendarProxyReadFor.class);
	}


	/**
	 * Returns the element name of this property.
	 */
	public static String descriptor()
	{
		return "calendar-proxy-read-for";
	}


	/**
	 * Returns the hrefs of this property.
	 */
	public Iterable<String> hrefs()
	{
		return getHrefs();
	}
}
