package org.dmfs.dav.resources;

import java.net.URI;

/**
 * The URLs belonging to a Principal resource.
 */
public interface PrincipalUrls
{

	/**
	 * The URI of the principal resource.
	 */
	URI getUri();


	/**
	 * A list of URLs pointing to the calendar home sets of the Principal resource.
	 */
	Iterable<URI> getCalendarHomeSets();

	/**
	 * A list of URLs pointing to the calendar-proxy-read-for DAV Principal resources.
	 */
	Iterable<URI> getProxyReadUris();

	/**
	 * A list of URLs pointing to the calendar-proxy-write-for DAV Principal resources.
	 */
	Iterable<URI> getProxyWriteUris();

	/**
	 * Lists the calendar user addresses announced by the Principal resource.
	 */
	Iterable<URI> getCalendarUserAddresses();

}
