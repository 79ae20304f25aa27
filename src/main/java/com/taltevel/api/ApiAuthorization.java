package com.taltevel.api;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.oauth2.a.e_2;


/**
 * Authorizes the requests of this app to the TalteVel API with the app's OAuth2 client credentials, sent as HTTP Basic authentication of
 * the client (RFC 6749, section 2.3.1).
 */
public final class ApiAuthorization
{
	private final e_2 mClientCredentials;


	public ApiAuthorization(e_2 clientCredentials)
	{
		mClientCredentials = clientCredentials;
	}


	/**
	 * Returns the given request with the client's authorization header.
	 */
	public <T> HttpRequest<T> authorized(final HttpRequest<T> request)
	{
		return new HttpRequest<T>()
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
				headers.setHeader("Authorization", "Basic " + Base64.encodeToString((encoded(mClientCredentials.a()) + ":" + encoded(mClientCredentials.b())).getBytes(), Base64.NO_WRAP));
			}


			@Override
			public HttpRequestEntity requestEntity()
			{
				return request.requestEntity();
			}


			@Override
			public HttpResponseHandler<T> responseHandler(HttpResponse response) throws ProtocolException
			{
				return request.responseHandler(response);
			}
		};
	}


	private static String encoded(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("UTF-8 not supported", e);
		}
	}
}
