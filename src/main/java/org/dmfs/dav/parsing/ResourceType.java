/*
 * Gathers the child element names of a DAV: resourcetype property into a set of type keys. State 0
 * is outside, 1 inside resourcetype, and 2 inside one type element, where any further child
 * throws. Text content is ignored.
 */
package org.dmfs.dav.parsing;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles property definitions for "resourcetype" tag
 * 
 * 
 */
public class ResourceType extends DavProperty
{
	static
	{
		// Registers this class so DavProperty.create builds it, through its no-arg constructor,
		// for the DAV: resourcetype element.
		DavProperty.register(elementName(), "DAV:", ResourceType.class);
	}

	private int state = 0;
	private Set<String> types = new HashSet<String>();


	public static String elementName()
	{
		return "resourcetype";
	}


	public ResourceType()
	{
		super(elementName(), "DAV:");
	}


	@Override
	public void endElement(String namespace, String name, String qName) throws SAXException
	{
		switch (state)
		{
			case 0:
				throw new SAXException("Got closing tag after all tags were closed!");

			case 1: // in resource type
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("resourcetype"))
				{
					state = 0;
				}
				break;

			case 2: // in a type element
				// Any closing tag in this state ends the type element, since a type element is
				// never allowed children.
				state = 1;
				break;
		}
	}


	@Override
	public void startElement(String namespace, String name, String qName, Attributes atts) throws SAXException
	{

		switch (state)
		{
			case 0: // outside resource type
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("resourcetype"))
				{
					state = 1;
				}
				break;
			case 1: // inside resource type

				// Each key is the namespace, a colon and the lowercased local name, so
				// <collection/> in DAV: yields "DAV::collection". hasType must be given that exact
				// form.
				types.add(namespace + ":" + name.toLowerCase());
				state = 2;
				break;

			case 2: // inside a type element
				throw new SAXException("unxecpected child node of privilege");
		}

	}


	@Override
	public void inheritFrom(DavProperty property)
	{
		super.inheritFrom(property);

		if (ResourceType.class.isInstance(property))
		{
			// Adds the other instance's types to the existing ones rather than replacing them.
			types.addAll(((ResourceType) property).types);
		}
	}


	@Override
	public void characters(char[] chars, int start, int length)
	{
		// we don't expect to receive text inside resourcetype
	}


	/**
	 * @return the types
	 */
	public Set<String> getTypes()
	{
		return types;
	}


	public boolean hasType(String namespaceLocalName)
	{
		return types.contains(namespaceLocalName);
	}

}
