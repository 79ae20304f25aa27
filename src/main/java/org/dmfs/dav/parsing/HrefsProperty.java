package org.dmfs.dav.parsing;

/**
 * The CardDAV addressbook-home-set of a principal: the collections that hold its address books.
 */
public class HrefsProperty extends HrefListProperty
{
	static
	{
		DavProperty.register(elementName(), "urn:ietf:params:xml:ns:carddav", HrefsProperty.class);
	}


	public HrefsProperty(String localName, String namespace)
	{
		super(localName, namespace);
		// the super constructor registered the generic class
		DavProperty.register(localName, namespace, HrefsProperty.class);
	}


	/**
	 * Returns the element name of this property.
	 */
	public static String elementName()
	{
		return "addressbook-home-set";
	}
}
