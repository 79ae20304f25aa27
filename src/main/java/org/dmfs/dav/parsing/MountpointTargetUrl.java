/*
 * Parses a mountpoint-target-URL property into a set of encoded hrefs, using the same states as
 * the current-user-principal handler. State 0 is outside, 1 inside the property, 2 in href, 3 in a
 * child of href, and 4 in a DAV: unauthenticated element. Opening tags advance the state, and
 * closing tags step it back and clear the text buffer. An href's buffered text is added to the set
 * when its closing tag arrives.
 */
package org.dmfs.dav.parsing;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles mountpoint-target-URL properties in the http://yahoo.com/ns/ namespace.
 */
public class MountpointTargetUrl extends DavProperty
{
	static
	{
		// The key is lowercased because DavResponse lowercases element names before calling
		// DavProperty.create. The class has only a no-arg constructor, so create uses that one.
		DavProperty.register("mountpoint-target-URL".toLowerCase(), "http://yahoo.com/ns/", MountpointTargetUrl.class);
	}

	private int state = 0;
	private Set<String> hrefs = new HashSet<String>();
	private ArrayList<String> textBuffer = new ArrayList<String>();
	private boolean unauthenticated = false;


	public MountpointTargetUrl()
	{
		super("mountpoint-target-URL", "http://yahoo.com/ns/");
	}


	@Override
	public void endElement(String namespace, String name, String qName) throws SAXException
	{

		switch (state)
		{
			case 0:
				throw new SAXException("Got closing tag after all tags were closed!");

			case 1: // in the property tag
				if (namespace.equals("http://yahoo.com/ns/") && name.equalsIgnoreCase("mountpoint-target-URL"))
				{
					state = 0;
				}
				break;

			case 2: // in href
				if ((TextUtils.isEmpty(namespace) || namespace.equals("DAV:")) && name.equalsIgnoreCase("href"))
				{
					// The trimmed text is percent-encoded except for ":/.%" and unreserved
					// characters, so "a b" becomes "a%20b" while "%20" is left as it is. Duplicate
					// hrefs collapse into one entry in the set.
					hrefs.add(Uri.encode(TextUtils.join("", textBuffer).trim(), ":/.%"));
				}
				else
				{
					break;
				}
				// fall through
			case 4: // in unauthenticated
				state = 1;
				break;

			case 3: // in a child tag of href
				state = 2;
				break;
		}
		textBuffer.clear();
	}


	@Override
	public void startElement(String namespace, String name, String qName, Attributes atts) throws SAXException
	{

		switch (state)
		{
			case 0: // outside the property tag
				if (namespace.equals("http://yahoo.com/ns/") && name.equalsIgnoreCase("mountpoint-target-URL"))
				{
					state = 1;
				}
				break;

			case 1: // inside the property tag
				if ((TextUtils.isEmpty(namespace) || namespace.equals("DAV:")) && name.equalsIgnoreCase("href"))
				{
					state = 2;
				}
				else if (namespace.equals("DAV:") && name.equalsIgnoreCase("unauthenticated"))
				{
					state = 4;
					// Only the flag is recorded. In state 4 any child element throws, and the
					// element's end tag returns the state to 1.
					unauthenticated = true;
				}
				else
				{
					return;
				}
				break;

			case 2: // inside a "href" tag
				textBuffer.clear();
				state = 3;
				break;

			case 3: // inside any child tag of href
			case 4: // inside unauthenticated
				throw new SAXException("unxecpected child node of href");
		}

	}


	@Override
	public void inheritFrom(DavProperty property)
	{
		super.inheritFrom(property);
		if (MountpointTargetUrl.class.isInstance(property))
		{
			hrefs.clear();
			hrefs.addAll(((MountpointTargetUrl) property).hrefs);
			// Copies both the hrefs and the flag, replacing this instance's own values.
			this.unauthenticated = ((MountpointTargetUrl) property).unauthenticated;
		}
	}


	@Override
	public void characters(char[] chars, int start, int length)
	{
		textBuffer.add(new String(chars, start, length));
	}
}
