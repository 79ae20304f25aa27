package org.dmfs.dav.parsing;

import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class represents a multistatus response.
 * 
 * 
 */
public class MultiStatus extends XmlHandler
{
	private Set<DavProperty> properties = new HashSet<DavProperty>();
	private Set<DavResponse> responses = new HashSet<DavResponse>();
	private URI baseUri;
	private String syncToken = null;
	private ResponseCallback listener = null;

	private int state = 0; // 0 = outside multistatus, 1 = inside multistatus, 2 = inside response, 3 = inside sync-token
	/**
	 * Counts elements open below the current response. Their end tags go to the response handler,
	 * while the response's own end tag (at depth 0) is handled here.
	 */
	private int depth = 0;
	private XmlHandler currentHandler = null;
	private ArrayList<String> text = new ArrayList<String>();


	/**
	 * Creates a new MultiStatus object.
	 * 
	 * @param baseUri
	 *            the base uri to be used to resolve paths
	 */
	public MultiStatus(URI baseUri)
	{
		this.baseUri = baseUri;
	}


	/**
	 * Returns the {@link DavResponse}s contained in this multistatus response.
	 */
	public Iterator<DavResponse> getResponses()
	{
		return responses.iterator();
	}


	/**
	 * Sets the set of properties that was requested.
	 * 
	 * @param properties
	 *            A set of {@link DavProperty} instances.
	 */
	public void setProperties(Set<DavProperty> properties)
	{
		this.properties = properties;
	}


	/**
	 * Sets a listener that receives individual responses. Responses the listener handles are not stored.
	 * 
	 * @param listener
	 *            A callback that handles individual enties.
	 */
	public void setListener(ResponseCallback listener)
	{
		this.listener = listener;
	}


	public String getSyncToken()
	{
		return syncToken;
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Text inside a response goes to its handler. Text elsewhere is kept for sync-token.
		if (depth > 0 && currentHandler != null)
		{
			currentHandler.characters(ch, start, length);
		}
		else
		{
			text.add(new String(ch, start, length));
		}
	}


	@Override
	public void endElement(String namespace, String name, String qName) throws SAXException
	{

		if (depth > 0 && currentHandler != null)
		{
			currentHandler.endElement(namespace, name, qName);
			depth--;
			return;
		}
		else
			switch (state)
			{
				case 0:
					throw new SAXException("malformed multistatus xml: closing tag without open tag");
				case 1:
					// Only the local name is checked, so any namespace is accepted.
					if (!"multistatus".equalsIgnoreCase(name))
					{
						throw new SAXException("malformed multistatus xml: closing multistatus expected");
					}
					state = 0;
					break;
				case 2:
					if (("response".equalsIgnoreCase(name) && "DAV:".equals(namespace)) && currentHandler != null)
					{
						// A listener returning true takes ownership: the response is neither
						// merged nor stored.
						if (listener == null || !listener.gotResponse((DavResponse) currentHandler))
						{
							((DavResponse) currentHandler).mergeProperties(properties, baseUri);
							responses.add((DavResponse) currentHandler);
						}
						currentHandler = null;
					}
					else if (("sync-response".equalsIgnoreCase(name) && "DAV:".equals(namespace)) && currentHandler != null)
					{
						if (listener == null || !listener.gotResponse((DavResponse) currentHandler))
						{
							((DavResponse) currentHandler).mergeProperties(properties, baseUri);
							responses.add((DavResponse) currentHandler);
						}
						currentHandler = null;
					}
					state = 1;
					break;
				case 3:
					state = 1;
					// The token is the raw joined text, not trimmed.
					syncToken = TextUtils.join("", text);
					break;
			}
		text.clear();

	}


	@Override
	public void startElement(String namespace, String name, String qName, Attributes atts) throws SAXException
	{
		switch (state)
		{
			case 0: // waiting for multistatus open tag
				// A root element named multistatus is accepted in any namespace.
				if (!"multistatus".equalsIgnoreCase(name))
				{
					throw new SAXException("malformed multistatus xml: multistatus expected");
				}
				state = 1;
				break;
			case 1: // inside multistatus
				if (("response".equalsIgnoreCase(name) && "DAV:".equals(namespace)))
				{
					state = 2;
					currentHandler = new org.dmfs.dav.parsing.DavResponse(baseUri);
				}
				else if (("sync-response".equalsIgnoreCase(name) && "DAV:".equals(namespace)))
				{
					state = 2;
					currentHandler = new org.dmfs.dav.parsing.DavResponse(baseUri);
				}
				else if ("responsedescription".equalsIgnoreCase(name) && "DAV:".equals(namespace))
				{
					// responsedescription is entered without a handler, so its content is dropped.
					state = 2;
				}
				else if ("sync-token".equalsIgnoreCase(name) && "DAV:".equals(namespace))
				{
					state = 3;
					text.clear();
				}
				break;
			case 2: // inside a response
				if (currentHandler != null)
				{
					currentHandler.startElement(namespace, name, qName, atts);
				}
				// Counts every element opened inside the response, whether or not a handler
				// exists.
				depth++;
				break;
			case 3: // inside sync-token
				throw new SAXException("sync-token is not expected to have a child node");
		}
	}

}
