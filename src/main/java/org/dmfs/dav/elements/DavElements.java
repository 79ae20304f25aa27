package org.dmfs.dav.elements;

import java.net.URI;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.UriObjectBuilder;


/**
 * Elements of the DAV: namespace.
 */
public final class DavElements
{
	/**
	 * The DAV:href element.
	 */
	public final static Encoding<URI> href = Encoding.register(QualifiedName.get("DAV:", "href"), UriObjectBuilder.INSTANCE);
}
