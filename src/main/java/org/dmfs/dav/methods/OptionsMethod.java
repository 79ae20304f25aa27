/*
 * Sends OPTIONS and gathers the tokens of the Allow and DAV headers into sets, while keeping every
 * response header grouped by name for getResponseHeaders. For 200 or 204 the headers are parsed.
 * For a 404 from an icloud.com, google.com or googleapis.com host, PROPFIND and the features
 * addressbook and 1 are filled in. Any other status logs the headers and body and returns false.
 * isMethodAllowed, hasDavFeature and isDavPath reflect a response only after handleResponse has
 * run.
 */
package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.log.Log2;

public class OptionsMethod extends DavMethod
{

	/**
	 * Tokens of every Allow header as sent, e.g. Allow: GET, PROPFIND gives {GET, PROPFIND}.
	 */
	private final Set<String> allowedMethods;
	/**
	 * Tokens of every DAV header, e.g. DAV: 1, 2, calendar-access gives {1, 2, calendar-access}.
	 */
	private final Set<String> davFeatures;
	/**
	 * Keyed by the header name exactly as sent, so getResponseHeaders is case-sensitive and returns null
	 * for absent names.
	 */
	private final Map<String, List<Header>> headers;
	private boolean davPath;

	public OptionsMethod(URI uri)
	{
		super(uri);
		allowedMethods = new HashSet<String>();
		davFeatures = new HashSet<String>();
		headers = new HashMap<String, List<Header>>();
		davPath = false;
	}

	public List<Header> getResponseHeaders(String name)
	{
		return headers.get(name);
	}

	@Override
	protected HttpEntity buildEntity()
	{
		return null;
	}

	@Override
	public boolean handleResponse(HttpResponse response) throws IOException
	{
		statusCode = response.getStatusLine().getStatusCode();
		Log2.debug("org.dmfs.dav.methods.DavOptions", "Code : " + statusCode);
		HttpEntity body = response.getEntity();

		if ((statusCode == 200) || (statusCode == 204))
		{
			HeaderIterator it = response.headerIterator();

			Header header;
			// treat paths below /dav/ as dav path until an Allow or DAV header is found
			davPath = (statusCode == 200) && (getURI().getPath() != null) && getURI().getPath().startsWith("/dav/");

			while (it.hasNext())
			{
				header = it.nextHeader();

				// Repeated header names collect in one list, in response order.
				List<Header> list = headers.get(header.getName());
				if (list == null)
				{
					list = new ArrayList<Header>();
					headers.put(header.getName(), list);
				}
				list.add(header);

				Set<String> tokens = null;
				if (header.getName().equalsIgnoreCase("Allow"))
				{
					tokens = allowedMethods;
					davPath = false;
				}
				else if (header.getName().equalsIgnoreCase("DAV"))
				{
					tokens = davFeatures;
					davPath = false;
				}
				else
				{
					// Other headers are stored above but not split into tokens.
					continue;
				}
				HeaderElement[] elements = header.getElements();
				for (HeaderElement headerElement : elements)
				{
					// Only each element's name is kept and its parameters are dropped.
					tokens.add(headerElement.getName());
				}

			}

			// Applies only when no Allow or DAV tokens arrived, the last X-CalDAV-Status header
			// reads exactly 204 No Content, and the host ends in secureserver.net. PROPFIND and
			// the features calendar and 1 are then added.
			if (davFeatures.isEmpty() && allowedMethods.isEmpty() && response.containsHeader("X-CalDAV-Status")
				&& "204 No Content".equals(response.getLastHeader("X-CalDAV-Status").getValue())
				// only apply this workaround to secureserver.net hosts
				&& getURI().getHost().endsWith("secureserver.net"))
			{

				allowedMethods.add("PROPFIND");
				davFeatures.add("calendar");
				davFeatures.add("1");

			}

			if (body != null)
			{
				body.consumeContent();
			}
			return true;
		}
		else if (statusCode == 404 &&
		// only apply this workaround to iCloud/Google hosts
			(getURI().getHost().endsWith("icloud.com") || getURI().getHost().endsWith("google.com") || getURI().getHost().endsWith("googleapis.com")))
		{
			Log2.info("org.dmfs.dav.methods.DavOptions", "iCloud/Google workaround triggered, faking DAV headers");
			allowedMethods.add("PROPFIND");
			davFeatures.add("addressbook");
			davFeatures.add("1");
			if (body != null)
			{
				body.consumeContent();
			}
			return true;
		}
		else
		{
			// dump headers
			for (Header header : response.getAllHeaders())
			{
				Log2.debug("org.dmfs.dav.methods.DavOptions", header.getName() + ":" + header.getValue());
			}
			// dump body
			if (body != null)
			{
				// The failing body is read only for logging, with the platform default charset,
				// which consumes it.
				BufferedReader line = new BufferedReader(new InputStreamReader(body.getContent()));
				for (String s = line.readLine(); s != null; s = line.readLine())
				{
					Log2.debug("org.dmfs.dav.methods.DavOptions", s);
				}
			}
			return false;
		}
	}

	@Override
	public boolean processesBody()
	{
		return false;
	}

	public boolean isMethodAllowed(String method)
	{

		// Matches the exact string or its lowercase form, so isMethodAllowed("PROPFIND") is true
		// for PROPFIND or propfind in the header, but not for Propfind.
		if (allowedMethods.contains(method) || allowedMethods.contains(method.toLowerCase(Locale.ENGLISH)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks if the base path of the dav container was given.
	 * 
	 * @return whether the base path of the dav container was given.
	 */
	public boolean isDavPath()
	{
		return davPath;
	}

	public boolean hasDavFeature(String feature)
	{
		// Exact, case-sensitive match against the DAV header tokens.
		return davFeatures.contains(feature);
	}

	@Override
	public String getMethod()
	{
		return "OPTIONS";
	}

}
