package com.taltevel.api;

import android.net.Uri;

import com.taltevel.api.model.PingResult;
import com.taltevel.api.model.Provider;
import com.taltevel.api.requests.ProviderRequest;
import com.taltevel.api.requests.PingRequest;

import java.io.IOException;
import java.net.URI;

import org.dmfs.g.a.c_2;
import org.dmfs.http.exceptions.ProtocolException;


/**
 * A {@link PingService} that sends the pings with an executor to the API at a base URI, authorized by an {@link ApiAuthorization}.
 */
public final class BasicPingService implements PingService
{
	private final c_2 mExecutor;
	private final ApiAuthorization mAuthorization;
	private final URI mApi;


	/**
	 * @param api
	 *            The base URI of the API, the string resource <code>taltevel_api_url</code>.
	 */
	public BasicPingService(c_2 executor, ApiAuthorization authorization, URI api)
	{
		mExecutor = executor;
		mAuthorization = authorization;
		mApi = api;
	}


	@Override
	public PingResult execute(PingRequest request) throws IOException, ProtocolException
	{
		return mExecutor.a(mApi.resolve("ping"), mAuthorization.authorized(request));
	}


	@Override
	public Provider provider(String id) throws IOException, ProtocolException
	{
		return mExecutor.a(mApi.resolve("providers/" + Uri.encode(id)), mAuthorization.authorized(new ProviderRequest()));
	}
}
