/*
 * Builds and sends a PROPFIND whose body asks for allprop, named properties or propname. On a 207
 * with a body it hands the body to a MultiStatus parser, which may pass each response to a
 * registered callback. Any other status, or a 207 without a body, saves the raw text for
 * getResponseBody and returns false. Both constructors set the same content type, no-cache and
 * return-minimal headers. Properties and the result handler must be set before handleResponse,
 * because the parser is configured there.
 */
package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;


import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.parsing.DavProperty;
import org.dmfs.dav.parsing.DavResponse;
import org.dmfs.dav.parsing.MultiStatus;
import org.dmfs.dav.parsing.ResponseCallback;
import org.dmfs.log.Log2;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlWriter;

public class PropFindMethod extends DavMethod
{

	/**
	 * Requested property names; their order in the body follows the set's iteration order.
	 */
	private Set<DavProperty> properties;
	private boolean allProp;
	private boolean propName;
	private MultiStatus responseParser;
	private StringBuilder responseBody = null;
	private ResponseCallback resultHandler = null;

	public PropFindMethod(String uri)
	{
		super(uri);
		properties = new HashSet<DavProperty>();
		allProp = false;
		propName = false;
		setHeader("Content-Type", "application/xml; charset=utf-8");
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		setHeader("Prefer", "return-minimal");
	}

	public PropFindMethod(URI uri)
	{
		super(uri);
		properties = new HashSet<DavProperty>();
		allProp = false;
		propName = false;
		setHeader("Content-Type", "application/xml; charset=utf-8");
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		setHeader("Prefer", "return-minimal");
	}

	@Override
	protected HttpEntity buildEntity() throws IOException
	{

		StringWriter body = new StringWriter();
		XmlWriter w = new XmlWriter(body);
		XmlElement propfind = new XmlElement("DAV:", "propfind");
		if (allProp)
		{
			propfind.addChild(new XmlElement("DAV:", "allprop"));
		}
		if (properties.size() > 0)
		{
			// With allprop the named properties go into an include element, otherwise into prop;
			// e.g. two properties without allprop give propfind/prop with two children.
			XmlElement prop = (allProp) ? new XmlElement("DAV:", "include") : new XmlElement("DAV:", "prop");
			for (DavProperty property : properties)
			{
				prop.addChild(new XmlElement(property.getNamespace(), property.getLocalName()));
			}
			propfind.addChild(prop);
		}
		if (propName)
		{
			propfind.addChild(new XmlElement("DAV:", "propname"));
		}

		// Unlike the report methods, the root is written only after all its children are attached,
		// and no namespaces are declared beforehand.
		w.writeElement(propfind);
		w.close();

		String requestBody = body.toString();
		return new org.apache.http.entity.StringEntity(requestBody, "UTF-8");
	}

	public void setDepth(int depth)
	{
		// Zero is sent as Depth: 0, unlike CalendarQueryReport, which sets no header for 0; any
		// negative depth becomes infinity.
		String value = (depth >= 0) ? Integer.toString(depth) : "infinity";
		setHeader("Depth", value);
	}

	public void addProperty(DavProperty property)
	{
		properties.add(property);
	}

	public void setResultHandler(ResponseCallback resultHandler)
	{
		this.resultHandler = resultHandler;
	}

	@Override
	public boolean handleResponse(HttpResponse response) throws IOException
	{
		statusCode = response.getStatusLine().getStatusCode();
		HttpEntity body = response.getEntity();
		if (statusCode == 207 && body != null)
		{
			// A new parser is made for each response, bound to this request's URI and given the
			// requested properties.
			responseParser = new MultiStatus(getURI());
			if (resultHandler != null)
			{
				responseParser.setListener(resultHandler);
			}
			responseParser.setProperties(properties);
			return parseMultiStatus(body, responseParser, "org.dmfs.dav.methods.DavPropFind");
		}
		else
		{
			// Set only on this path, so getResponseBody returns null when only 207 responses with
			// bodies were handled.
			responseBody = new StringBuilder(1024);
			Log2.debug("org.dmfs.dav.methods.DavPropFind", "Status: " + statusCode);
			if (body != null)
			{
				BufferedReader line = new BufferedReader(new InputStreamReader(body.getContent()));
				for (String s = line.readLine(); s != null; s = line.readLine())
				{
					// Lines are rejoined with a newline, so CRLF endings come back as LF.
					responseBody.append(s);
					responseBody.append("\n");
					Log2.debug("org.dmfs.dav.methods.DavPropFind", s);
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

	public Iterator<DavResponse> getResponses()
	{
		// Needs an earlier 207 response with a body; otherwise responseParser is null.
		return responseParser.getResponses();
	}

	public String getResponseBody()
	{
		if (responseBody != null)
		{
			return responseBody.toString();
		}
		else
		{
			return null;
		}
	}

	@Override
	public String getMethod()
	{
		return "PROPFIND";
	}

}
