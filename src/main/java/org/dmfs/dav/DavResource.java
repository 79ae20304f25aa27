/*
 * Base type for resources that name their own property key.
 */
package org.dmfs.dav;

import org.dmfs.xml.Encoding;

public abstract class DavResource {
    public abstract Encoding<? extends DavResource> getPropertyKey();
}
