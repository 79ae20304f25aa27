/*
 * Sends a DELETE with no body. It consumes and discards any response body, then reports success
 * only for status 200, 202 or 204.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.log.Log2;

public class DeleteMethod extends DavMethod
{

	public DeleteMethod(URI uri)
	{
		super(uri);
		Log2.debug("org.dmfs.dav.methods.DavDelete", uri.toString());
	}

	@Override
	protected HttpEntity buildEntity()
	{
		return null;
	}

	@Override
	public boolean handleResponse(HttpResponse response) throws IOException
	{
		HttpEntity responseEntity = response.getEntity();
		if (responseEntity != null)
		{
			// The body is never inspected; consuming it releases the connection for reuse.
			responseEntity.consumeContent();
		}

		// Stored before the check so callers can read the code on failure as well.
		statusCode = response.getStatusLine().getStatusCode();
		// 200, 202 and 204 count as success.
		if (statusCode == 200 || statusCode == 202 || statusCode == 204)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean processesBody()
	{
		return true;
	}

	@Override
	public String getMethod()
	{
		return "DELETE";
	}

}
