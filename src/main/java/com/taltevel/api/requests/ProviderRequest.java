/*
 * Gets a provider with a bodyless GET and, for a 200 answer, parses the whole JSON body as one
 * provider object.
 */
package com.taltevel.api.requests;

import com.taltevel.api.model.Provider;
import com.taltevel.api.model.basic.JsonProvider;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.dmfs.http.HttpMethod;
import org.dmfs.http.HttpRequest;
import org.dmfs.http.HttpRequestEntity;
import org.dmfs.http.HttpRequestHeaders;
import org.dmfs.http.HttpResponse;
import org.dmfs.http.HttpResponseHandler;
import org.dmfs.http.exceptions.ProtocolException;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Gets a provider, in the form {@link JsonProvider} reads.
 */
public final class ProviderRequest implements HttpRequest<Provider>
{
	@Override
	public HttpMethod method()
	{
		return HttpMethod.GET;
	}


	@Override
	public void updateHeaders(HttpRequestHeaders headers)
	{
		headers.setHeader("Accept", "application/json");
	}


	@Override
	public HttpRequestEntity requestEntity()
	{
		// A GET sends no body, so there is no entity.
		return null;
	}


	@Override
	public HttpResponseHandler<Provider> responseHandler(HttpResponse response)
	{
		// Any status other than 200 isn't read as a provider.
		if (response.status() != HttpStatus.SC_OK)
		{
			return org.dmfs.g.k.a_2.a();
		}
		return ProviderRequest::result;
	}


	private static Provider result(HttpResponse response) throws IOException, ProtocolException
	{
		try
		{
			// Only a body that isn't a JSON object is caught here; JsonProvider throws
			// ProtocolException itself for missing or malformed fields.
			return new JsonProvider(new JSONObject(new org.dmfs.g.k.b_2().a(response)));
		}
		catch (JSONException e)
		{
			throw new ProtocolException("invalid provider", e);
		}
	}
}
