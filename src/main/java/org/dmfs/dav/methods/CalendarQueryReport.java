/*
 * Builds the body of a CalDAV calendar-query REPORT: an optional result limit, the requested
 * properties and an optional filter element built by the caller. A Depth of 1 is set at
 * construction. Properties and the filter must be set before the body is built.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.parsing.DavProperty;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlWriter;

public class CalendarQueryReport extends ReportMethod
{

	private Set<DavProperty> properties;
	/**
	 * -1 means no limit. Only positive values produce a limit element, so 0 also means unlimited.
	 */
	private int limit = -1;
	private XmlElement filter = null;

	public CalendarQueryReport(URI uri)
	{
		super(uri);
		properties = new HashSet<DavProperty>();
		// Runs the override below, so a Depth: 1 header is present from construction.
		setDepth(1);
	}

	@Override
	protected HttpEntity buildEntity() throws IOException
	{

		StringWriter body = new StringWriter();
		XmlWriter w = new XmlWriter(body);
		w.declareNamespace("urn:ietf:params:xml:ns:caldav");
		w.declareNamespace("DAV:");
		XmlElement multiget = new XmlElement("urn:ietf:params:xml:ns:caldav", "calendar-query");
		w.writeElement(multiget);

		if (limit > 0)
		{
			// E.g. a limit of 50 yields a limit element holding nresults with the text 50.
			multiget.addChild(new XmlElement("DAV:", "limit").addChild(new XmlElement("DAV:", "nresults").addText(Integer.toString(limit))));
		}
		if (properties.size() > 0)
		{
			XmlElement prop = new XmlElement("DAV:", "prop");
			for (DavProperty property : properties)
			{
				prop.addChild(new XmlElement(property.getNamespace(), property.getLocalName()));
			}
			multiget.addChild(prop);
		}

		if (filter != null)
		{
			// The element is attached exactly as passed, without checking its type or namespace.
			multiget.addChild(filter);
		}

		w.close();

		String requestBody = body.toString();

		return new StringEntity(requestBody, "UTF-8");
	}

	@Override
	public void setDepth(int depth)
	{
		// if depth == 0 do not add to the request
		if (depth != 0)
		{
			// A negative depth becomes infinity, e.g. -1 gives Depth: infinity. A depth of 0 sets
			// nothing, so a header set earlier, such as the constructor's 1, stays in place.
			setHeader("Depth", (depth > 0) ? Integer.toString(depth) : "infinity");
		}

	}

	public void addProperty(DavProperty property)
	{
		properties.add(property);
	}

	public void setFilter(XmlElement filter)
	{
		this.filter = filter;
	}

}
