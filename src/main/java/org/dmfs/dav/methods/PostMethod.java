/*
 * Sends a POST whose body is the inherited entity, and treats status 200, 201 or 204 as success.
 * Any response body is read line by line into the debug log and cannot be read again afterwards.
 * On success it records the ETag and Location, and replaces the ETag with a placeholder when the
 * Server header carries a particular server signature.
 */
package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.log.Log2;
import org.dmfs.tools.CertificateCodec;

public class PostMethod extends DavMethod
{

	private String etag;
	private String location = null;

	public PostMethod(URI uri)
	{
		super(uri);
	}

	@Override
	protected HttpEntity buildEntity()
	{
		// handleResponse overwrites this field with the response entity, so the body must be set
		// again before this instance sends another request.
		return entity;
	}

	public void setContentType(String contentType)
	{
		setHeader("Content-Type", contentType);
	}

	@Override
	public boolean handleResponse(HttpResponse response) throws IOException
	{
		statusCode = response.getStatusLine().getStatusCode();
		Log2.debug("org.dmfs.dav.methods.DavPost", "Code : " + statusCode);
		entity = response.getEntity();
		if (entity != null)
		{
			// Reading to the end consumes the body, using the platform default charset.
			BufferedReader line = new BufferedReader(new InputStreamReader(entity.getContent()));
			for (String s = line.readLine(); s != null; s = line.readLine())
			{
				Log2.debug("org.dmfs.dav.methods.DavPost", s);
			}
		}
		if (statusCode == 204 || statusCode == 200 || statusCode == 201)
		{
			Header header = response.getFirstHeader("Etag");
			// A placeholder stands in for a missing ETag, so getEtag is non-null after success.
			etag = header != null ? CertificateCodec.unquote(header.getValue()) : "no etag returned";

			Header locationHeader = response.getFirstHeader("Location");
			if (locationHeader != null)
			{
				// location stays null when the header is absent or the status is not a success.
				location = CertificateCodec.unquote(locationHeader.getValue());
			}

			Header serverInfoHeader = response.getFirstHeader("Server");
			if (serverInfoHeader != null && serverInfoHeader.getValue().contains("David-WebBox"))
			{
				Log2.debug("org.dmfs.dav.methods.DavPost", "David-WebBox detected, 'PUT-ETag' workaround triggered.");
				// This overrides any ETag the response did send, since that value is not used for
				// this server.
				etag = "no etag returned by david webbox";
			}
			Log2.debug("org.dmfs.dav.methods.DavPost", "ETag : " + etag);

			return true;
		}
		return false;
	}

	@Override
	public boolean processesBody()
	{
		return true;
	}

	public String getEtag()
	{
		return etag;
	}

	public String getLocation()
	{
		return location;
	}

	@Override
	public boolean expectContinue()
	{
		return true;
	}

	@Override
	public String getMethod()
	{
		return "POST";
	}

}
