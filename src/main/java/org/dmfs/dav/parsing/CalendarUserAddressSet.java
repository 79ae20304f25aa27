package org.dmfs.dav.parsing;

/**
 * The CalDAV calendar-user-address-set of a principal: its addresses, mostly mailto: URIs.
 */
public class CalendarUserAddressSet extends HrefListProperty
{
	static
	{
		DavProperty.register(descriptor(), "urn:ietf:params:xml:ns:caldav", CalendarUserAddressSet.class);
	}


	public CalendarUserAddressSet(String localName, String namespace)
	{
		super(localName, namespace);
		// the super constructor registered the generic class
		DavProperty.register(localName, namespace, CalendarUserAddressSet.class);
	}


	/**
	 * Returns the element name of this property.
	 */
	public static String descriptor()
	{
		return "calendar-user-address-set";
	}


	/**
	 * Returns the hrefs of this property.
	 */
	public Iterable<String> hrefs()
	{
		return getHrefs();
	}
}
