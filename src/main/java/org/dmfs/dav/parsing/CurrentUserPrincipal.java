/*
 * Parses a DAV: current-user-principal property from SAX events into a set of principal hrefs and
 * an unauthenticated flag. An integer state tracks nesting: 0 is outside, 1 inside the property, 2
 * inside href, 3 inside a child of href, and 4 inside unauthenticated. startElement advances the
 * state and endElement steps it back. characters buffers text, which endElement turns into an href
 * when href closes, and every closing tag that does not throw clears the buffer. inheritFrom lets
 * a requested instance take over another instance's parsed values.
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
 * Handles current-user-principal DAV properties.
 */
public class CurrentUserPrincipal extends DavProperty
{
	static
	{
		// Maps "DAV:|current-user-principal" to this class so DavProperty.create builds it for
		// that element. The class has no (String, String) constructor, so create falls back to the
		// no-arg one.
		DavProperty.register(elementName(), "DAV:", CurrentUserPrincipal.class);
	}

	private int state = 0;
	private Set<String> hrefs = new HashSet<String>();
	private ArrayList<String> textBuffer = new ArrayList<String>();
	private boolean unauthenticated = false;


	public static String elementName()
	{
		return "current-user-principal";
	}


	public CurrentUserPrincipal()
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

			case 1: // in current user principal
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("current-user-principal"))
				{
					state = 0;
				}
				break;

			case 2: // in href
				if ((TextUtils.isEmpty(namespace) || namespace.equals("DAV:")) && name.equalsIgnoreCase("href"))
				{
					// Joins the buffered chunks and trims them, then percent-encodes everything
					// except unreserved characters and ":/.%", so existing escapes survive. For
					// example, "/p/john doe/" becomes "/p/john%20doe/". The set drops duplicate
					// hrefs.
					hrefs.add(Uri.encode(TextUtils.join("", textBuffer).trim(), ":/.%"));
				}
				else
				{
					break;
				}
				// fall through
			case 4: // in unauthenticated
				// Both a closed href and a closed unauthenticated element return to state 1, ready
				// for the next child of the property.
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
			case 0: // outside current user principal
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("current-user-principal"))
				{
					state = 1;
				}
				break;

			case 1: // inside current user principal
				if ((TextUtils.isEmpty(namespace) || namespace.equals("DAV:")) && name.equalsIgnoreCase("href"))
				{
					state = 2;
				}
				else if (namespace.equals("DAV:") && name.equalsIgnoreCase("unauthenticated"))
				{
					state = 4;
					unauthenticated = true;
				}
				else
				{
					return;
				}
				break;

			case 2: // inside href
				// Text before a nested element inside href is dropped here, and endElement clears
				// the buffer again when that element closes. As a result, only text after the
				// nested element reaches the href.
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

		if (CurrentUserPrincipal.class.isInstance(property))
		{
			hrefs.clear();
			// Replaces this instance's hrefs with the other instance's rather than merging the two
			// sets.
			hrefs.addAll(((CurrentUserPrincipal) property).hrefs);
			unauthenticated = ((CurrentUserPrincipal) property).unauthenticated;
		}
	}


	@Override
	public void characters(char[] chars, int start, int length)
	{
		textBuffer.add(new String(chars, start, length));
	}


	/**
	 * @return the hrefs
	 */
	public Set<String> getHrefs()
	{
		return hrefs;
	}


	public boolean isUnauthenticated()
	{
		return unauthenticated;
	}
}
