package com.taltevel.smoothsetup.services;

import java.io.IOException;

import org.dmfs.g.f.a.Authenticator;
import org.dmfs.http.exceptions.ProtocolException;

import com.taltevel.api.model.Provider;


/**
 * Checks credentials with a {@link Provider}.
 */
public interface VerificationService
{
	/**
	 * Returns whether the provider accepts the given credentials.
	 */
	public boolean verify(Provider provider, Authenticator credentials) throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2;
}
