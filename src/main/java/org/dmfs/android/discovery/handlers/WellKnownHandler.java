/*
 * Tries https, then http, sending the shared bodiless GET to /.well-known/caldav and returning the
 * first non-null result; the response handler yields the redirect target only for 3xx replies.
 * Redirect following is turned off for the whole attempt and restored in the finally block.
 */
package org.dmfs.android.discovery.handlers;

import java.net.URI;

import org.dmfs.apachehttp.ApacheExecutor;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.httpclient.ExecutionPolicy;


/**
 * A {@link DiscoveryHandler} that finds the CalDAV service of a domain through its well-known URL (RFC 6764): the target of the redirect
 * /.well-known/caldav answers with, over https, else over http.
 */
public class WellKnownHandler extends AbstractServiceHandler
{
	private final static HttpRequest<URI> WELL_KNOWN = new HttpRequest<URI>()
	{
		@Override
		public HttpMethod method()
		{
			return HttpMethod.GET;
		}


		@Override
		public void updateHeaders(HttpRequestHeaders headers)
		{
		}


		@Override
		public HttpRequestEntity requestEntity()
		{
			return null;
		}


		@Override
		public HttpResponseHandler<URI> responseHandler(HttpResponse response)
		{
			return new HttpResponseHandler<URI>()
			{
				@Override
				public URI handleResponse(HttpResponse response)
				{
					String location = response.header("Location");
					// Dividing by 100 accepts any 3xx status. A relative Location is resolved
					// against the requested URI, so /dav/ becomes the request's scheme and host
					// plus /dav/.
					return response.status() / 100 == 3 && location != null ? response.requestUri().resolve(location) : null;
				}
			};
		}
	};


	@Override
	protected URI findService(ApacheExecutor client, String domain) throws Exception
	{
		// Otherwise the client would follow the redirect itself and no 3xx response would reach
		// the handler.
		client.setFollowRedirects(false);
		try
		{
			for (String scheme : new String[] { "https", "http" })
			{
				try
				{
					URI service = client.execute(URI.create(scheme + "://" + domain + "/.well-known/caldav"), WELL_KNOWN, ExecutionPolicy.defaultPolicy());
					if (service != null)
					{
						return service;
					}
				}
				catch (java.io.IOException e)
				{
					// not served over this scheme
				}
			}
			return null;
		}
		finally
		{
			client.setFollowRedirects(true);
		}
	}
}
