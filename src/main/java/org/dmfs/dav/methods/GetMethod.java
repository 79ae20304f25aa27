/*
 * Performs a GET. On success it records content type, ETag and Expires time, and keeps the
 * response entity so the caller can stream the body through getContent. On failure the entity is
 * kept too, but false is returned. Status 200 counts as success, and 207 does as well when the
 * host ends in secureserver.net.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dmfs.log.Log2;
import org.dmfs.tools.CertificateCodec;

public class GetMethod extends DavMethod
{

	private String etag;
	private long expires;
	private String contentType;

	public GetMethod(String uri)
	{
		super(uri);
	}

	public GetMethod(URI uri)
	{
		super(uri);
	}

	@Override
	protected HttpEntity buildEntity()
	{
		return null;
	}

	public void setIfNoneMatch(String etag)
	{
		setHeader("If-None-Match", "\"" + CertificateCodec.unquote(etag) + "\"");
	}

	@Override
	public boolean handleResponse(HttpResponse response)
	{
		statusCode = response.getStatusLine().getStatusCode();
		Log2.debug("org.dmfs.dav.methods.DavGet", "Code : " + statusCode);
		if (statusCode != 200 && !(statusCode == 207 && getURI().getHost().endsWith("secureserver.net")))
		{
			entity = response.getEntity();
			return false;
		}

		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		if (contentTypeHeader != null)
		{
			contentType = contentTypeHeader.getValue();
		}

		Header etagHeader = response.getFirstHeader("Etag");
		// A fixed placeholder stands in for a missing ETag, so getEtag is non-null after any
		// successful response; before handleResponse it is null.
		etag = (etagHeader != null) ? CertificateCodec.unquote(etagHeader.getValue()) : "---no etag returned on GET---";
		Log2.debug("org.dmfs.dav.methods.DavGet", "ETag : " + etag);

		Header expiresHeader = response.getFirstHeader("Expires");
		if (expiresHeader != null)
		{
			String expiresHeaderValue = expiresHeader.getValue();
			try
			{
				// expires stays 0 when no Expires header is sent, and becomes -1 when the header
				// cannot be parsed as an HTTP date.
				expires = (expiresHeaderValue != null) ? DateUtils.parseDate(CertificateCodec.unquote(expiresHeaderValue)).getTime() : -1;
			}
			catch (DateParseException e)
			{
				expires = -1;
			}
		}

		// The entity is kept, not consumed, so the body is still readable through getContent.
		entity = response.getEntity();
		return true;
	}

	@Override
	public boolean processesBody()
	{
		return false;
	}

	public InputStream getContent() throws IOException
	{
		// Needs handleResponse to have stored a non-null entity first.
		return entity.getContent();
	}

	public String getEtag()
	{
		return etag;
	}

	public long getExpires()
	{
		return expires;
	}

	@Override
	public String getMethod()
	{
		return "GET";
	}

}
