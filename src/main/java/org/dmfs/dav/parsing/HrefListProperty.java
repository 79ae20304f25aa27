/*
 * Collects the text of each DAV: href element inside a property whose name and namespace are given
 * at construction, keeping document order and duplicates. startElement and endElement drive a
 * state value: 0 is outside, 1 inside the property, 2 in href, and 3 in a child of href.
 * characters feeds a text buffer that becomes a list entry when href closes.
 */
package org.dmfs.dav.parsing;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Generic handler for properties that contain one or more href elements.
 */
public class HrefListProperty extends DavProperty
{
	private int state = 0;
	private List<String> hrefs = new ArrayList<String>(16);
	private ArrayList<String> textBuffer = new ArrayList<String>();
	private final String elementName;
	private final String namespaceUri;


	public HrefListProperty(String localName, String namespace)
	{
		super(localName, namespace);
		elementName = localName;
		namespaceUri = namespace;
		// Each construction registers the class for this name. Later DavProperty.create calls for
		// the same name then find the (String, String) constructor and pass the name and namespace
		// back in.
		DavProperty.register(elementName, namespaceUri, HrefListProperty.class);
	}


	public List<String> getHrefs()
	{
		return hrefs;
	}


	@Override
	public void endElement(String namespace, String name, String qName) throws SAXException
	{
		switch (state)
		{
			case 0:
				throw new SAXException("Got closing tag after all tags were closed!");

			case 1: // in the property tag
				if (namespace.equals(namespaceUri) && name.equalsIgnoreCase(elementName))
				{
					state = 0;
				}
				break;

			case 2: // in a href tag
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("href"))
				{
					// The value is stored trimmed but not percent-encoded, and only hrefs in the
					// DAV: namespace are accepted here.
					hrefs.add(TextUtils.join("", textBuffer).trim());
					state = 1;
				}
				break;

			case 3: // in a child tag of href
				state = 2;
				break;
		}
	}


	@Override
	public void startElement(String namespace, String name, String qName, Attributes atts) throws SAXException
	{
		switch (state)
		{
			case 0: // outside the property tag
				if (namespace.equals(namespaceUri) && name.equalsIgnoreCase(elementName))
				{
					state = 1;
				}
				break;

			case 1: // inside the property tag
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("href"))
				{
					textBuffer.clear();
					state = 2;

				}
				else
				{
					return;
				}
				break;

			case 2: // inside a "href" tag
				// Drops text that precedes a nested element. Closing that element does not clear
				// the buffer, so the href value becomes the nested text plus any text that follows
				// it.
				textBuffer.clear();
				state = 3;
				break;

			case 3: // inside any child tag of href
				throw new SAXException("unxecpected child node of href");
		}

	}


	@Override
	public void inheritFrom(DavProperty property)
	{
		super.inheritFrom(property);
		if (HrefListProperty.class.isInstance(property))
		{
			HrefListProperty prop = (HrefListProperty) property;
			// Replaces the list with the other instance's hrefs.
			hrefs.clear();
			hrefs.addAll(prop.hrefs);
		}
	}


	@Override
	public void characters(char[] chars, int start, int length)
	{
		textBuffer.add(new String(chars, start, length));
	}
}
