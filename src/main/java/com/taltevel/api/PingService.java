package com.taltevel.api;

import com.taltevel.api.model.PingResult;
import com.taltevel.api.model.Provider;
import com.taltevel.api.requests.PingRequest;

import java.io.IOException;

import org.dmfs.http.exceptions.ProtocolException;


/**
 * The TalteVel API as far as this app uses it: the ping that refreshes an account's provider and the providers the setup loads. Bound with action
 * <code>com.taltevel.action.BIND_API</code> in this package.
 */
public interface PingService
{
	/**
	 * Sends the given ping to the API and returns its answer.
	 */
	public PingResult execute(PingRequest request) throws IOException, ProtocolException;


	/**
	 * Returns the provider with the given id.
	 */
	public Provider provider(String id) throws IOException, ProtocolException;
}
