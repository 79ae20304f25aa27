package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.dmfs.dav.parsing.MultiStatus;
import org.dmfs.log.Log2;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;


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


	/**
	 * Parses the multistatus body of a 207 response with the given parser and consumes the body.
	 * 
	 * @return <code>true</code> if the body was parsed, <code>false</code> on a parse failure (the parser may hold partial results).
	 */
	protected boolean parseMultiStatus(HttpEntity body, MultiStatus responseParser, String tag) throws IOException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();

			XMLReader reader = parser.getXMLReader();

			reader.setContentHandler(responseParser);
			// never resolve external entities of the server response
			reader.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					// Returning empty input rather than null keeps the parser from opening the
					// systemId itself.
					return new InputSource(new StringReader(""));
				}
			});
			InputSource source = new InputSource();
			// A byte stream lets the parser take the encoding from the XML declaration.
			source.setByteStream(body.getContent());

			reader.parse(source);

		}
		catch (ParserConfigurationException e)
		{
			Log2.debug(tag, "parser Error " + e.getMessage());
			body.consumeContent();
			return false;
		}
		catch (SAXException e)
		{
			Log2.debug(tag, "parser Error " + e.getMessage());
			body.consumeContent();
			return false;
		}

		body.consumeContent();
		return true;
	}
}
