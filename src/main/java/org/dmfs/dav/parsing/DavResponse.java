package org.dmfs.dav.parsing;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses one response of a multistatus. Events arrive only after the response start tag.
 */
public class DavResponse extends XmlHandler
{

	private int status = 0;
	// we could also add the responsedescription entry
	private int state = 1; // 1 = inside response, 2 = inside href, 3 = inside propstat, 4 = inside status (response), 5 = inside prop, 6 = inside status (propstat)
	/**
	 * Counts elements open inside the current property, including the property element itself.
	 */
	private int depth = 0;

	private URI href;
	private Map<String, DavProperty> properties = new HashMap<String, DavProperty>();
	/**
	 * Holds only the properties of the current propstat, so that propstat's status applies to them
	 * alone.
	 */
	private Set<DavProperty> propertySet = new HashSet<DavProperty>();

	private DavProperty currentProperty = null;
	private ArrayList<String> text = new ArrayList<String>();


	public DavResponse(URI baseUri)
	{
		// Starts as the base URI and is replaced once href closes.
		this.href = baseUri;
	}


	private void applyStatus(int status)
	{
		for (DavProperty prop : propertySet)
		{
			prop.setStatus(status);
		}
	}


	/**
	 * Gets the properties contained in this response.
	 */
	public Iterator<DavProperty> getProperties()
	{
		return this.properties.values().iterator();
	}


	/**
	 * @see #getProperty (String, String) This calls getProperty (elementName, "DAV:")
	 */
	public DavProperty getProperty(String elementName)
	{
		return getProperty(elementName, "DAV:");
	}


	/**
	 * Gets a property from this response.
	 * 
	 * @param elementName
	 *            The name of the property to retrieve.
	 * @param namespace
	 *            The namespace of the property.
	 * @return the property or <code>null</code> if there is none
	 */
	public DavProperty getProperty(String elementName, String namespace)
	{
		String qual = DavProperty.qualify(elementName, namespace);
		if (properties.containsKey(qual))
		{
			return properties.get(qual);
		}
		else
		{
			return null;
		}
	}


	/**
	 * Merges the given properties into this response if the path of the given uri equals the path of the href of this response.
	 * 
	 * @param currentProperties
	 * @param uri
	 */
	public void mergeProperties(Set<DavProperty> currentProperties, URI uri)
	{
		// Only paths are compared, e.g. a base "/cal/" merges only into the response whose href
		// resolved to "/cal/".
		if (!uri.getPath().equals(this.href.getPath()))
		{
			return;
		}
		for (DavProperty prop : currentProperties)
		{
			String qn = prop.toString();

			if (this.properties.containsKey(qn))
			{
				// The caller's property takes over the parsed state and then replaces the parsed
				// one in the map.
				prop.inheritFrom(properties.get(qn));
			}

			properties.put(qn, prop);
		}
	}


	public int getStatus()
	{
		return status;
	}


	/**
	 * Gets the href for this response.
	 * 
	 * @return the href
	 */
	public URI getHref()
	{
		return href;
	}


	public void reset()
	{
		// Drops all parsed state. The object cannot parse or answer lookups afterwards.
		properties = null;
		propertySet = null;
		currentProperty = null;
		href = null;
		text = null;
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (currentProperty != null)
		{
			currentProperty.characters(ch, start, length);
		}
		else
		{
			text.add(new String(ch, start, length));
		}

	}


	@Override
	public void endElement(String namespace, String name, String qName) throws SAXException
	{
		if (depth > 0 && currentProperty != null)
		{
			currentProperty.endElement(namespace, name, qName);
			depth--;
			return;
		}
		else
			switch (state)
			{
				case 2: // within href
					if (namespace.equals("DAV:") && name.equalsIgnoreCase("href"))
					{
						String uristring = TextUtils.join("", text).trim();
						state = 1;
						try
						{
							this.href = this.href.resolve(java.net.URI.create(uristring).getRawPath());
						}
						catch (IllegalArgumentException err)
						{
							// the href is not a valid URI, encode it first
							this.href = this.href.resolve(java.net.URI.create(Uri.encode(uristring, ":/")).getRawPath());
						}
					}
					break;
				case 3: // within propstat
					if (namespace.equals("DAV:") && name.equalsIgnoreCase("propstat"))
					{
						// Clearing keeps the next propstat's status away from these properties.
						propertySet.clear();
						state = 1;
					}
					break;
				case 4: // within status (response)
					if (namespace.equals("DAV:") && name.equalsIgnoreCase("status"))
					{
						String status = TextUtils.join("", text).trim();
						// Matches the code surrounded by spaces, e.g. "HTTP/1.1 404 Not Found"
						// gives 404. Other codes become 0.
						if (status.contains(" 200 "))
						{
							this.status = 200;
							state = 1;
						}
						else if (status.contains(" 201 "))
						{
							this.status = 201;
							state = 1;
						}
						else if (status.contains(" 404 "))
						{
							this.status = 404;
							state = 1;
						}
						else if (status.contains(" 405 "))
						{
							this.status = 405;
							state = 1;
						}
						else if (status.contains(" 507 "))
						{
							this.status = 507;
							state = 1;
						}
						else
						{
							this.status = 0;
							state = 1;
						}
					}
					break;
				case 5: // within prop (propstat)
					if (namespace.equals("DAV:") && name.equalsIgnoreCase("prop"))
					{
						state = 3;
					}
					// The last property stays current between properties until prop closes.
					currentProperty = null;
					break;
				case 6: // within status (propstat)
					if (namespace.equals("DAV:") && name.equalsIgnoreCase("status"))
					{
						int status = 0;
						String st = TextUtils.join("", text).trim();
						// Only these exact reason phrases are recognized; anything else gives 0.
						if (st.endsWith(" 200 OK"))
						{
							status = 200;
						}
						else if (st.endsWith(" 404 Not Found"))
						{
							status = 404;
						}
						applyStatus(status);
						state = 3;
					}
					break;
			}
		text.clear();

	}


	@Override
	public int hashCode()
	{
		// Based on the href through toString.
		return toString().hashCode();
	}


	@Override
	public void startElement(String namespace, String name, String qName, Attributes atts) throws SAXException
	{
		if (depth > 0 && currentProperty != null)
		{
			currentProperty.startElement(namespace, name, qName, atts);
			depth++;
		}
		else
			switch (state)
			{
				case 1: // inside response
					if (namespace.equals("DAV:") && name.equalsIgnoreCase("propstat"))
					{
						state = 3;
					}
					else if (namespace.equals("DAV:") && name.equalsIgnoreCase("href"))
					{
						state = 2;
					}
					else if (namespace.equals("DAV:") && name.equalsIgnoreCase("status"))
					{
						state = 4;
					}
					else
					{
						return;
					}
					break;

				case 2: // inside href
					throw new SAXException("no child nodes in href expected");

				case 3: // inside propstat
					if (namespace.equals("DAV:") && name.equalsIgnoreCase("prop"))
					{
						state = 5;
					}
					else if (namespace.equals("DAV:") && name.equalsIgnoreCase("status"))
					{
						state = 6;
					}
					else
					{
						return;
					}
					break;

				case 4: // inside status (response)
				case 6: // inside status (propstat)
					throw new SAXException("no child nodes in status expected");

				case 5:
					// inside prop
					currentProperty = DavProperty.create(name.toLowerCase(), namespace);
					String qn = currentProperty.toString();

					DavProperty exist = properties.get(qn);
					// An earlier property with any status but 404 wins. A 404 entry is replaced by
					// a later propstat.
					if (exist != null && exist.getStatus() != 404)
					{
						currentProperty = null;
						return;
					}
					properties.put(qn, currentProperty);
					propertySet.add(currentProperty);

					currentProperty.setResponse(this);
					// The property sees its own start tag, which its state machine needs in order
					// to leave state 0.
					currentProperty.startElement(namespace, name, qName, atts);
					depth++;
					break;
			}
	}


	@Override
	public String toString()
	{
		return "DavResponse:" + href.toString();
	}

}
