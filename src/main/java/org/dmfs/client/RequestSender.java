package org.dmfs.client;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.apachehttp.ApacheExecutor;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.ConnectionException;
import org.dmfs.http.exceptions.NotFoundException;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.http.exceptions.RequestException;
import org.dmfs.http.exceptions.ServerErrorException;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.httpclient.ExecutionPolicy;
import org.dmfs.httpclient.exceptions.HttpRequestException;
import org.dmfs.webdav.MultiStatusResponse;


/**
 * Sends WebDAV requests that answer with a multistatus through the HTTP client of a {@link org.dmfs.dav.DavClient}.
 */
public final class RequestSender
{
	private final static Set<String> READ_METHODS = new HashSet<String>(Arrays.asList("PROPFIND", "REPORT", "GET", "HEAD", "OPTIONS"));

	private final ApacheExecutor mExecutor;
	private boolean mWritable = false;


	public RequestSender(AbstractHttpClient client)
	{
		mExecutor = new ApacheExecutor(client, false);
	}


	/**
	 * Allows requests that modify the server. Without it only reading requests are sent.
	 */
	public void setWritable(boolean writable)
	{
		mWritable = writable;
	}


	/**
	 * Sends the request.
	 * 
	 * @param uri
	 *            The target of the request.
	 * @param request
	 *            The request.
	 * @param parser
	 *            The handler of the responses the request has no handler for, like {@link org.dmfs.http.ResponseParsers#defaultParser()}.
	 * @return The response.
	 */
	public MultiStatusResponse send(URI uri, final HttpRequest<MultiStatusResponse> request, final HttpResponseHandler<MultiStatusResponse> parser)
		throws ConnectionException, RequestException, NotFoundException, UnauthorizedException, ServerErrorException
	{
		if (!mWritable && !READ_METHODS.contains(request.method().verb))
		{
			throw new RequestException("the client is read only, can't send " + request.method().verb);
		}
		try
		{
			return mExecutor.execute(uri, new HttpRequest<MultiStatusResponse>()
			{
				@Override
				public HttpMethod method()
				{
					return request.method();
				}


				@Override
				public void updateHeaders(HttpRequestHeaders headers)
				{
					request.updateHeaders(headers);
				}


				@Override
				public HttpRequestEntity requestEntity()
				{
					return request.requestEntity();
				}


				@Override
				public HttpResponseHandler<MultiStatusResponse> responseHandler(HttpResponse response) throws ProtocolException
				{
					HttpResponseHandler<MultiStatusResponse> handler = request.responseHandler(response);
					return handler == null ? parser : handler;
				}
			}, ExecutionPolicy.defaultPolicy());
		}
		catch (HttpRequestException e)
		{
			throw new ConnectionException("can't send request to " + uri, e);
		}
		catch (UnauthorizedException | NotFoundException | ServerErrorException | RequestException e)
		{
			throw e;
		}
		catch (ProtocolException e)
		{
			throw new RequestException("invalid response from " + uri, e);
		}
	}
}
