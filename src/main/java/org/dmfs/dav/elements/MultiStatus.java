package org.dmfs.dav.elements;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;


/**
 * A multistatus: its responses and the sync token of a sync-collection report.
 */
public class MultiStatus
{
	final List<DavResponse> responses = new ArrayList<DavResponse>();
	String syncToken;


	/**
	 * Sets the URI of the request, the hrefs of the responses are resolved against it.
	 */
	public void setUri(URI uri)
	{
		for (DavResponse response : responses)
		{
			response.setUri(uri);
		}
	}


	public List<DavResponse> getResponses()
	{
		return responses;
	}


	public String getSyncToken()
	{
		return syncToken;
	}
}
