/*
 * Performs a HEAD. For status 200 or 204 it captures content type, ETag, a Content-Disposition
 * filename, and the Expires and Last-Modified times as epoch milliseconds. The response entity is
 * consumed on both the success and failure paths, so nothing is left for the caller to read.
 * Results are read through the getters afterwards.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.dmfs.log.Log2;
import org.dmfs.tools.CertificateCodec;

public class HeadMethod extends DavMethod
{

	private String etag;
	private String filename;
	private long expires;
	private long lastModified;
	private String contentType;

	public HeadMethod(URI uri)
	{
		super(uri);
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
		if (statusCode != 200 && statusCode != 204)
		{
			entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
			return false;
		}

		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		if (contentTypeHeader != null)
		{
			contentType = contentTypeHeader.getValue();
		}

		Header etagHeader = response.getFirstHeader("Etag");
		// A placeholder is used when no ETag is sent, so getEtag is non-null after success.
		etag = (etagHeader != null) ? CertificateCodec.unquote(etagHeader.getValue()) : "---no etag returned on HEAD---";

		Header filenameHeader = response.getFirstHeader("Content-Disposition");
		if (filenameHeader != null)
		{
			HeaderElement[] headers = filenameHeader.getElements();
			// Every element is scanned and a later filename parameter overwrites an earlier one;
			// e.g. attachment; filename=a.ics sets filename to a.ics.
			for (HeaderElement headerElement : headers)
			{
				if (headerElement != null && headerElement.getParameterByName("filename") != null)
				{
					filename = headerElement.getParameterByName("filename").getValue();
				}
			}
		}

		Header expiresHeader = response.getFirstHeader("Expires");
		if (expiresHeader != null)
		{
			String expiresHeaderValue = expiresHeader.getValue();
			try
			{
				// 0 means no Expires header was sent; -1 means the header could not be parsed as
				// an HTTP date.
				expires = (expiresHeaderValue != null) ? DateUtils.parseDate(CertificateCodec.unquote(expiresHeaderValue)).getTime() : -1;
			}
			catch (DateParseException e)
			{
				expires = -1;
			}
		}

		Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
		if (lastModifiedHeader != null)
		{
			String lastModifiedHeaderValue = lastModifiedHeader.getValue();
			try
			{
				// Same encoding as expires: 0 if the header is absent, -1 if it cannot be parsed.
				lastModified = (lastModifiedHeaderValue != null) ? DateUtils.parseDate(CertificateCodec.unquote(lastModifiedHeaderValue)).getTime() : -1;
			}
			catch (DateParseException e)
			{
				lastModified = -1;
			}
		}
		Log2.debug("org.dmfs.dav.methods.DavHead", "ETag : " + etag);

		entity = response.getEntity();
		if (entity != null)
		{
			// Consumed so the connection is released even when a server sends a body with a HEAD
			// response.
			entity.consumeContent();
		}
		return true;
	}

	@Override
	public boolean processesBody()
	{
		return false;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getEtag()
	{
		return etag;
	}

	public String getFilename()
	{
		return filename;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	@Override
	public String getMethod()
	{
		return "HEAD";
	}

}
