/*
 * Immutable holder that pairs a principal URI with its PrincipalUrls; both getters return exactly
 * the constructor arguments, and nothing ties the two together.
 */
package org.dmfs.dav.resources;

import java.net.URI;

public final class SimplePrincipal implements Principal
{
	private final URI uri;
	private final PrincipalUrls principalUrls;


	public SimplePrincipal(URI uri, PrincipalUrls principalUrls)
	{
		this.uri = uri;
		this.principalUrls = principalUrls;
	}

	@Override
	public URI getUri()
	{
		return uri;
	}


	@Override
	public PrincipalUrls getPrincipalUrls()
	{
		return principalUrls;
	}
}
