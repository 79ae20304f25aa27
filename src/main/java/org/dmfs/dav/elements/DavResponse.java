package org.dmfs.dav.elements;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.dav.properties.PropertySet;
import org.dmfs.xml.Encoding;


/**
 * One response of a multistatus: the href, the status of the response (if it has one) and the properties found.
 */
public class DavResponse implements PropertySet
{
	String href;
	/**
	 * The status of the response element itself, -1 for a response that carries propstats.
	 */
	int status = -1;
	final Map<Encoding<?>, Object> properties = new HashMap<Encoding<?>, Object>();
	final Map<Encoding<?>, Integer> propertyStatus = new HashMap<Encoding<?>, Integer>();
	private URI mUri;


	/**
	 * Sets the URI of the request, the href is resolved against it.
	 */
	public void setUri(URI uri)
	{
		mUri = uri;
	}


	/**
	 * Returns the status of the response, -1 if the response carries properties.
	 */
	public int getStatus()
	{
		return status;
	}


	/**
	 * Returns the href of this response, resolved against the request URI.
	 */
	public URI getHref()
	{
		if (href == null)
		{
			return mUri;
		}
		return mUri == null ? URI.create(href) : mUri.resolve(href);
	}


	/**
	 * Returns the value of a property found with status 200, <code>null</code> if the property was not found.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(Encoding<T> property)
	{
		return (T) properties.get(property);
	}


	@Override
	public <T> T get(Encoding<T> property)
	{
		return getProperty(property);
	}


	/**
	 * Returns the status of the propstat a property was in, 0 if the response does not have the property.
	 */
	public int getPropertyStatus(Encoding<?> property)
	{
		Integer result = propertyStatus.get(property);
		return result == null ? 0 : result;
	}


	void clear()
	{
		href = null;
		status = -1;
		properties.clear();
		propertyStatus.clear();
	}
}
