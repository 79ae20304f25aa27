package org.dmfs.dav.resources;

import java.net.URI;

/**
 * Represents a DAV:Principal resource.
 */
public interface Principal
{

	/**
	 * The URI of the resource.
	 */
	URI getUri();


	/**
	 * The PrincipalUrls of the Principal resource.
	 */
	PrincipalUrls getPrincipalUrls();

}
