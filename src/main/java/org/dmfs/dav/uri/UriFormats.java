package org.dmfs.dav.uri;

/**
 * The forms a URI property value can take.
 */
public enum UriFormats
{
	/**
	 * An absolute URL of a server.
	 */
	SERVER_URL;
}
