package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;


/**
 * Base of the DAV requests executed by {@link org.dmfs.dav.DavClient}. A method builds its request body with {@link #buildEntity()} when the client
 * sends it and keeps the result of the response it handles in {@link #handleResponse(HttpResponse)}.
 */
public abstract class DavMethod extends HttpRequestBase implements HttpEntityEnclosingRequest
{
	/**
	 * The status code of the last response handled.
	 */
	protected int statusCode;

	/**
	 * The request entity until the request is sent, the response entity once a subclass keeps it.
	 */
	protected HttpEntity entity;

	private boolean mEntityBuilt = false;


	public DavMethod(String uri)
	{
		this(URI.create(uri));
	}


	public DavMethod(URI uri)
	{
		setURI(uri);
	}


	/**
	 * Builds the request body, <code>null</code> if the request has none.
	 */
	protected abstract HttpEntity buildEntity() throws IOException;


	/**
	 * Handles the response of the server.
	 * 
	 * @return <code>true</code> if the request succeeded.
	 */
	public abstract boolean handleResponse(HttpResponse response) throws IOException;


	/**
	 * Returns whether this method modifies the server, such methods are refused by a read-only client.
	 */
	public abstract boolean processesBody();


	@Override
	public abstract String getMethod();


	public int getStatusCode()
	{
		return statusCode;
	}


	@Override
	public HttpEntity getEntity()
	{
		if (!mEntityBuilt)
		{
			mEntityBuilt = true;
			try
			{
				HttpEntity built = buildEntity();
				if (built != null)
				{
					entity = built;
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException("can not build request body", e);
			}
		}
		return entity;
	}


	@Override
	public void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}


	@Override
	public boolean expectContinue()
	{
		return false;
	}
}
