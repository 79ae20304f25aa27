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


/**
 * WebDAV sync-collection REPORT (RFC 6578): lists the members changed since a sync token, or all members without one.
 */
public class SyncCollectionReport extends ReportMethod
{
	private final Set<DavProperty> properties = new HashSet<DavProperty>();
	private String syncToken = null;
	/**
	 * 0 or below means no limit.
	 */
	private int limit = 0;


	public SyncCollectionReport(URI uri)
	{
		super(uri);
	}


	@Override
	protected HttpEntity buildEntity() throws IOException
	{
		StringWriter body = new StringWriter();
		XmlWriter w = new XmlWriter(body);
		w.declareNamespace("DAV:");
		XmlElement report = new XmlElement("DAV:", "sync-collection");
		// an empty sync-token asks for the initial sync
		report.addChild(new XmlElement("DAV:", "sync-token").addText(syncToken == null ? "" : syncToken));
		report.addChild(new XmlElement("DAV:", "sync-level").addText("1"));
		if (limit > 0)
		{
			report.addChild(new XmlElement("DAV:", "limit").addChild(new XmlElement("DAV:", "nresults").addText(Integer.toString(limit))));
		}
		XmlElement prop = new XmlElement("DAV:", "prop");
		for (DavProperty property : properties)
		{
			prop.addChild(new XmlElement(property.getNamespace(), property.getLocalName()));
		}
		report.addChild(prop);
		w.writeElement(report);
		w.close();
		return new StringEntity(body.toString(), "UTF-8");
	}


	public void setSyncToken(String syncToken)
	{
		this.syncToken = syncToken;
	}


	public void setLimit(int limit)
	{
		this.limit = limit;
	}


	public void addProperty(DavProperty property)
	{
		properties.add(property);
	}


	/**
	 * Returns the new sync token of the response, <code>null</code> if there was none.
	 */
	public String getSyncToken()
	{
		return responseParser == null ? null : responseParser.getSyncToken();
	}
}
