package com.taltevel.api.model;

import java.net.URI;
import java.security.KeyStore;


/**
 * A service a {@link Provider} offers, e.g. its CalDAV or CardDAV server.
 */
public interface ProviderService
{
	public String getName();


	/**
	 * The type of the service, e.g. <code>caldav</code>, <code>carddav</code> or <code>com.taltevel.authenticate</code>.
	 */
	public String getServiceType();


	public URI getUri();


	/**
	 * The certificates to trust for this service or <code>null</code> to trust the system's.
	 */
	public KeyStore getKeyStore();
}
