package org.dmfs.g.f.a;

import java.net.URI;


/**
 * A request that is about to be authenticated.
 */
public interface RequestToAuthenticate
{
    /**
     * The URI the request goes to.
     */
    public URI a();
}
