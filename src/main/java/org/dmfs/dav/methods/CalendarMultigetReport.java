/*
 * Builds the body of a CalDAV calendar-multiget REPORT for the collected properties and resource
 * hrefs. Properties and hrefs are added before the body is built. buildEntity then emits a prop
 * element when any property was added, plus one href element per parsable href, and returns the
 * XML as a UTF-8 string entity.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.parsing.DavProperty;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlWriter;

public class CalendarMultigetReport extends ReportMethod
{

	/**
	 * Held in a HashSet, so a repeated property is requested once and the element order is not
	 * insertion order.
	 */
	private Set<DavProperty> properties;
	private List<String> hrefs;

	public CalendarMultigetReport(URI uri)
	{
		super(uri);
		properties = new HashSet<DavProperty>();
		hrefs = new ArrayList<String>();
	}

	@Override
	protected HttpEntity buildEntity() throws IOException
	{

		StringWriter body = new StringWriter();
		XmlWriter w = new XmlWriter(body);
		w.declareNamespace("urn:ietf:params:xml:ns:caldav");
		w.declareNamespace("DAV:");
		XmlElement multiget = new XmlElement("urn:ietf:params:xml:ns:caldav", "calendar-multiget");
		w.writeElement(multiget);

		if (properties.size() > 0)
		{
			XmlElement prop = new XmlElement("DAV:", "prop");
			for (DavProperty property : properties)
			{
				prop.addChild(new XmlElement(property.getNamespace(), property.getLocalName()));
			}
			multiget.addChild(prop);
		}
		for (String href : hrefs)
		{
			// A malformed href is skipped on its own rather than aborting the whole report.
			try
			{
				URI uri = new URI(href);
				String path = uri.getRawPath();
				multiget.addChild(new XmlElement("DAV:", "href").addText(path));
			}
			catch (Exception e)
			{
				// ignore (and skip) this tag
			}
		}

		w.close();

		String requestBody = body.toString();
		return new StringEntity(requestBody, "UTF-8");
	}

	public void addHrefs(List<String> href)
	{
		// Keeps list order and duplicates; each entry later becomes a separate href element.
		hrefs.addAll(href);
	}

	public void addProperty(DavProperty property)
	{
		properties.add(property);
	}

}
