package org.dmfs.dav;

import org.apache.http.impl.auth.DigestScheme;


/**
 * The Digest scheme that {@link DavAuthSchemeFactory} gives the client.
 */
public class DavAuthScheme extends DigestScheme
{
}
