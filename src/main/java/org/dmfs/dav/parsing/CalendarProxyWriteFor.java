package org.dmfs.dav.parsing;

/**
 * The principals whose calendars a principal may write as a proxy (calendarserver extension).
 */
public class CalendarProxyWriteFor extends HrefListProperty
{
	static
	{
		DavProperty.register(descriptor(), "http://calendarserver.org/ns/", CalendarProxyWriteFor.class);
	}


	public CalendarProxyWriteFor(String localName, String namespace)
	{
		super(localName, namespace);
		// the super constructor registered the generic class
		DavProperty.register(localName, namespace, CalendarProxyWriteFor.class);
	}


	/**
	 * Returns the element name of this property.
	 */
	public static String descriptor()
	{
		return "calendar-proxy-write-for";
	}


	/**
	 * Returns the hrefs of this property.
	 */
	public Iterable<String> hrefs()
	{
		return getHrefs();
	}
}
