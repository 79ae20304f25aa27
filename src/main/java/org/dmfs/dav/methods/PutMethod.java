package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.log.Log2;
import org.dmfs.tools.CertificateCodec;


/**
 * PUT request that uploads its entity and takes the ETag and Location of the reply.
 */
public class PutMethod extends DavMethod
{
	private String etag;
	private String location;


	public PutMethod(URI uri)
	{
		super(uri);
	}


	@Override
	protected HttpEntity buildEntity()
	{
		return entity;
	}


	public void setContentType(String contentType)
	{
		setHeader("Content-Type", contentType);
	}


	/**
	 * Makes the request fail if the resource exists already.
	 */
	public void setIfNoneMatch()
	{
		setHeader("If-None-Match", "*");
	}


	/**
	 * Makes the request fail unless the resource has the given ETag.
	 */
	public void setIfMatch(String etag)
	{
		setHeader("If-Match", "\"" + CertificateCodec.unquote(etag) + "\"");
	}


	/**
	 * Like {@link #setIfMatch(String)}, but sends the ETag without quotes for servers that expect it so.
	 */
	public void setUnquotedIfMatch(String etag)
	{
		setHeader("If-Match", CertificateCodec.unquote(etag));
	}


	@Override
	public boolean handleResponse(HttpResponse response) throws IOException
	{
		statusCode = response.getStatusLine().getStatusCode();
		Log2.debug("org.dmfs.dav.methods.DavPut", "Code : " + statusCode);
		HttpEntity body = response.getEntity();
		if (body != null)
		{
			body.consumeContent();
		}
		if (statusCode == 200 || statusCode == 201 || statusCode == 204)
		{
			Header header = response.getFirstHeader("Etag");
			etag = header != null ? CertificateCodec.unquote(header.getValue()) : null;
			Header locationHeader = response.getFirstHeader("Location");
			location = locationHeader != null ? locationHeader.getValue() : null;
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
	public String getMethod()
	{
		return "PUT";
	}
}
