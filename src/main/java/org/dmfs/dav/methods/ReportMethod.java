package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.dav.parsing.MultiStatus;
import org.dmfs.dav.parsing.ResponseCallback;
import org.dmfs.log.Log2;


/**
 * Base of the REPORT requests. A 207 multistatus is parsed into a {@link MultiStatus} whose responses go to the result handler, any other response body
 * is kept as text.
 */
public abstract class ReportMethod extends DavMethod
{
	private ResponseCallback resultHandler = null;
	private String responseBody = null;
	protected MultiStatus responseParser = null;


	public ReportMethod(URI uri)
	{
		super(uri);
		setHeader("Content-Type", "application/xml; charset=utf-8");
	}


	/**
	 * Sets the Depth header, a negative depth sends infinity.
	 */
	public void setDepth(int depth)
	{
		setHeader("Depth", (depth >= 0) ? Integer.toString(depth) : "infinity");
	}


	public void setResultHandler(ResponseCallback resultHandler)
	{
		this.resultHandler = resultHandler;
	}


	@Override
	public boolean handleResponse(HttpResponse response) throws IOException
	{
		statusCode = response.getStatusLine().getStatusCode();
		HttpEntity body = response.getEntity();
		if (statusCode == 207 && body != null)
		{
			responseParser = new MultiStatus(getURI());
			if (resultHandler != null)
			{
				responseParser.setListener(resultHandler);
			}
			return parseMultiStatus(body, responseParser, "org.dmfs.dav.methods.DavReport");
		}

		StringBuilder text = new StringBuilder(1024);
		Log2.debug("org.dmfs.dav.methods.DavReport", "Status: " + statusCode);
		if (body != null)
		{
			BufferedReader line = new BufferedReader(new InputStreamReader(body.getContent(), "UTF-8"));
			for (String s = line.readLine(); s != null; s = line.readLine())
			{
				text.append(s);
				text.append("\n");
			}
		}
		responseBody = text.toString();
		return false;
	}


	/**
	 * Returns the body of a response other than 207, <code>null</code> otherwise.
	 */
	public String getBody()
	{
		return responseBody;
	}


	@Override
	public boolean processesBody()
	{
		return false;
	}


	@Override
	public String getMethod()
	{
		return "REPORT";
	}
}
