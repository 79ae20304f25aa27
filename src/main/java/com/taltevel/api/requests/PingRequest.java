/*
 * Sends an account's ping as a JSON POST and, for a 200 answer, reads the sponsoring date and the
 * provider from the JSON body into a fixed PingResult.
 */
package com.taltevel.api.requests;

import com.taltevel.api.model.PingResult;
import com.taltevel.api.model.Provider;
import com.taltevel.api.model.basic.ApiPingRequest;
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
import org.dmfs.p.a_2;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The ping of an account: posts the {@link ApiPingRequest} as JSON and reads the answer <code>{"sponsoring-date": …, "provider": {…}}</code>.
 */
public final class PingRequest implements HttpRequest<PingResult>
{
	private final ApiPingRequest mRequest;


	public PingRequest(ApiPingRequest request)
	{
		mRequest = request;
	}


	@Override
	public HttpMethod method()
	{
		return HttpMethod.POST;
	}


	@Override
	public void updateHeaders(HttpRequestHeaders headers)
	{
		headers.setHeader("Accept", "application/json");
	}


	@Override
	public HttpRequestEntity requestEntity()
	{
		try
		{
			return new org.dmfs.g.d.d(mRequest.toJson());
		}
		catch (JSONException e)
		{
			// requestEntity declares no checked exceptions, so a JSONException from building the
			// body is rethrown unchecked.
			throw new IllegalArgumentException("can't serialize the ping", e);
		}
	}


	@Override
	public HttpResponseHandler<PingResult> responseHandler(HttpResponse response)
	{
		// Any status other than 200 is not parsed as a ping answer.
		if (response.status() != HttpStatus.SC_OK)
		{
			return org.dmfs.g.k.a_2.a();
		}
		return PingRequest::result;
	}


	private static PingResult result(HttpResponse response) throws IOException, ProtocolException
	{
		try
		{
			JSONObject json = new JSONObject(new org.dmfs.g.k.b_2().a(response));
			// The provider is parsed first; JsonProvider reports a bad provider as its own
			// ProtocolException, which passes through the catch below unchanged.
			final Provider provider = new JsonProvider(json.getJSONObject("provider"));
			// JsonProvider.parse throws IllegalArgumentException for a malformed date, caught
			// below together with a missing key's JSONException.
			final a_2 sponsoringDate = JsonProvider.parse(json.getString("sponsoring-date"));
			// Both values are read once here, so the returned result hands out the same objects on
			// every call.
			return new PingResult()
			{
				@Override
				public a_2 getSponsoringDate()
				{
					return sponsoringDate;
				}


				@Override
				public Provider getProvider()
				{
					return provider;
				}
			};
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new ProtocolException("invalid ping answer", e);
		}
	}
}
