/*
 * Collects the name attributes of CalDAV comp elements found inside a
 * supported-calendar-component-set element into a set. SAX start and end events move a small state
 * counter to track nesting, and inheritFrom merges another instance's names into this set.
 */
package org.dmfs.dav.parsing;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SupportedCalendarComponentSet extends DavProperty
{
	static
	{
		// Registers this class under its element name and the CalDAV namespace when the class is
		// loaded.
		DavProperty.register(getElementName(), "urn:ietf:params:xml:ns:caldav", SupportedCalendarComponentSet.class);
	}

	/**
	 * 0 is outside the element, 1 is inside it and 2 is inside a comp child, so only comp elements
	 * met in state 1 are recorded.
	 */
	private int state = 0;
	private Set<String> components = new HashSet<String>();


	public SupportedCalendarComponentSet()
	{
		super(getElementName(), "urn:ietf:params:xml:ns:caldav");
	}


	public static String getElementName()
	{
		return "supported-calendar-component-set";
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		// we are not interessted
	}


	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
	{
		switch (state)
		{
			case 0:
				if (uri.equals("urn:ietf:params:xml:ns:caldav") && localName.equalsIgnoreCase("supported-calendar-component-set"))
				{
					state = 1;
				}
				break;
			case 1:
				if (uri.equals("urn:ietf:params:xml:ns:caldav") && localName.equalsIgnoreCase("comp"))
				{
					state = 2;
					// A comp without a name attribute adds null, and repeated names collapse into
					// one entry.
					components.add(attributes.getValue("name"));
				}
				break;
		}
	}


	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		switch (state)
		{
			case 0:
				throw new SAXException("Got closing tag after all tags were closed!");
			case 1:
				if (uri.equals("urn:ietf:params:xml:ns:caldav") && localName.equalsIgnoreCase(getElementName()))
				{
					state = 0;
				}
				break;
			case 2:
				if (uri.equals("urn:ietf:params:xml:ns:caldav") && localName.equalsIgnoreCase("comp"))
				{
					state = 1;
				}
				break;
		}
	}


	@Override
	public void inheritFrom(DavProperty other)
	{
		super.inheritFrom(other);
		if (SupportedCalendarComponentSet.class.isInstance(other))
		{
			components.addAll(((SupportedCalendarComponentSet) other).components);
		}
	}


	public Set<String> getComponents()
	{
		return components;
	}

}
